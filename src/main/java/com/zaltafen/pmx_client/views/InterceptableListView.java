package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zaltafen.pmx_client.interfaces.InterceptableView;

/**
 * A list that leaves the touches in its top strip (the touch offset) to the views below it,
 * e.g. a header that the list overlaps.
 */
public class InterceptableListView extends ObservableListView implements InterceptableView {

    private int mTouchOffset;

    public InterceptableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTouchOffset(int offset) {
        mTouchOffset = offset;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getY() < mTouchOffset) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }
}
