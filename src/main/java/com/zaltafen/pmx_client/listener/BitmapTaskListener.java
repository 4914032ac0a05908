/*
 * Callback reporting a loaded bitmap or the exception that stopped loading.
 */
package com.zaltafen.pmx_client.listener;

import android.graphics.Bitmap;

public interface BitmapTaskListener {
    void onBitmapLoaded(Bitmap bitmap);

    void onBitmapLoadingFailed(Exception error);
}
