package com.zaltafen.pmx_client.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class PmxGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MIN_DISTANCE = 60;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    /**
     * @param event1 The first down motion event that started the fling.
     * @param event2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second
     *                  along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second
     *                  along the y axis.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if (event1 != null && event2 != null) {
            if (event1.getY() - event2.getY() > SWIPE_MIN_DISTANCE &&
                    Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                onBottomToTop();
                return true;
            } else if (event2.getY() - event1.getY() > SWIPE_MIN_DISTANCE &&
                    Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                onTopToBottom();
                return true;
            }
        }

        return false;
    }

    /**
     * Called when an upwards fling was detected.
     */
    public void onBottomToTop() {}

    /**
     * Called when a downwards fling was detected.
     */
    public void onTopToBottom() {}
}
