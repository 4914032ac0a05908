/*
 * Callback giving the loaded page image view or reporting failure.
 */
package com.zaltafen.pmx_client.listener;

import android.widget.ImageView;

public interface OnPageLoadedListener {
    void onPageBitmapLoaded(ImageView pageImageView);

    void onPageLoadingFailed();
}
