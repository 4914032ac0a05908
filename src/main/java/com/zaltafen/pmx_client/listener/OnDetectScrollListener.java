/*
 * Callbacks for upward or downward scrolling, each with an offset.
 */
package com.zaltafen.pmx_client.listener;

public interface OnDetectScrollListener {
    void onUpScrolling(int offset);

    void onDownScrolling(int offset);
}
