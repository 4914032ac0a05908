/*
 * Callback receiving a view's new width and height.
 */
package com.zaltafen.pmx_client.listener;

public interface OnSizeChangedListener {
    void onSizeChanged(int width, int height);
}
