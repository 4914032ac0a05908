/*
 * Callback receiving the root view once its layout is prepared.
 */
package com.zaltafen.pmx_client.listener;

import android.view.View;

public interface LayoutPreparedListener {
    void onLayoutPrepared(View rootView);
}
