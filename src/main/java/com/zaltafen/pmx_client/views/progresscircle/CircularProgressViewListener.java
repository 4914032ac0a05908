/*
 * Callback contract for a circular progress view: resets, switches between determinate and
 * indeterminate mode, progress updates and their end.
 */
package com.zaltafen.pmx_client.views.progresscircle;

public interface CircularProgressViewListener {
    void onAnimationReset();

    void onModeChanged(boolean isIndeterminate);

    void onProgressUpdate(float progress);

    void onProgressUpdateEnd(float value);
}
