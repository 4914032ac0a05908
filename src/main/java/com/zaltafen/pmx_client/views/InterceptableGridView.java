package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.zaltafen.pmx_client.interfaces.InterceptableView;

/**
 * The covers grid: leaves the touches in its top strip (the touch offset) to the promotion header
 * below it, as PromotionElementsPresenter requires of its adapter view.
 */
public class InterceptableGridView extends GridView implements InterceptableView {

    private int mTouchOffset;

    public InterceptableGridView(Context context, AttributeSet attrs) {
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
