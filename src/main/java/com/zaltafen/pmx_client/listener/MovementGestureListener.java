/*
 * Callbacks for a press and for upward or downward swipes.
 */
package com.zaltafen.pmx_client.listener;

import android.view.MotionEvent;

public interface MovementGestureListener {
    boolean onDown(MotionEvent event);

    void onSwipedUp();

    void onSwipedDown();
}
