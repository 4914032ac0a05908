/*
 * Callback receiving an image's matrix after it changes.
 */
package com.zaltafen.pmx_client.listener;

import android.graphics.Matrix;

public interface OnImageChangeListener {
    void onMatrixChanged(Matrix imageMatrix);
}
