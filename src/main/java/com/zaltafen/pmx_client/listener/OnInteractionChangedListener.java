/*
 * Callback reporting whether the zoom is now in or out.
 */
package com.zaltafen.pmx_client.listener;

public interface OnInteractionChangedListener {
    void onZoomChanged(ZoomMode zoomMode);

    enum ZoomMode {
        ZOOMED_IN,
        ZOOMED_OUT
    }

}
