/*
 * A ViewPager whose swiping can be switched off and that can pass touch events to a gesture
 * detector for movement callbacks. Both touch entry points do nothing and return false while
 * paging is disabled. Otherwise they defer to ViewPager and drop the event if it throws. The
 * detector sees only events that reach onInterceptTouchEvent while paging is enabled.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zaltafen.pmx_client.listener.MovementGestureHandler;
import com.zaltafen.pmx_client.listener.MovementGestureListener;

public class PmxViewPager extends ViewPager {

    /**
     * Starts enabled; when false, the pager neither intercepts nor consumes touches, so they go to
     * children or are left unhandled.
     */
    private boolean mIsPagingEnabled = true;
    private GestureDetector mGestureDetector;

    public PmxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (mIsPagingEnabled) {
            try {
                return super.onTouchEvent(motionEvent);
            } catch (Exception e) {
                // The event is dropped if the pager fails to handle it.
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (mIsPagingEnabled) {
            try {
                // The detector gets the event before the pager decides whether to intercept, so
                // gestures are seen even when the pager takes over.
                handleGestureDetectorTouchEvent(motionEvent);
                return super.onInterceptTouchEvent(motionEvent);
            } catch (IllegalArgumentException iae) {
                // The event is not intercepted if it carries an invalid pointer.
            }
        }
        return false;
    }

    private void handleGestureDetectorTouchEvent(MotionEvent motionEvent) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(motionEvent);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        mIsPagingEnabled = enabled;
    }

    /**
     * Each call builds a new detector and replaces any earlier one; there is no way to clear it
     * back to null.
     */
    public void setMovementGestureListener(MovementGestureListener movementGestureListener) {
        MovementGestureHandler movementGestureHandler = new MovementGestureHandler(movementGestureListener);
        mGestureDetector = new GestureDetector(getContext(), movementGestureHandler);
    }

}
