/*
 * Turns the upward and downward swipes reported by PmxGestureListener into calls on the given
 * listener.
 */
package com.zaltafen.pmx_client.listener;

import android.view.MotionEvent;

/**
 * Passes the touches and vertical flings a GestureDetector recognizes to a {@link MovementGestureListener}.
 */
public class MovementGestureHandler extends PmxGestureListener {

    private MovementGestureListener mMovementGestureListener;

    public MovementGestureHandler(MovementGestureListener movementGestureListener) {
        mMovementGestureListener = movementGestureListener;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // The listener's answer is returned unchanged, so the listener decides whether the touch
        // is claimed.
        return mMovementGestureListener.onDown(event);
    }

    @Override
    public void onBottomToTop() {
        mMovementGestureListener.onSwipedUp();
    }

    @Override
    public void onTopToBottom() {
        mMovementGestureListener.onSwipedDown();
    }
}
