/*
 * Makes its CollapseView children act as an accordion: after inflation it registers itself as the
 * click listener of each child, and on a click it collapses the previously open child before
 * toggling the clicked one. The open child is tracked in one field, which is filled on the first
 * click by scanning the children for one that is open.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.interfaces.OnClickCollapseViewListener;

public class CollapseGroupView extends LinearLayout implements OnClickCollapseViewListener {

    private CollapseView mLastOpenedCollapseView;

    public CollapseGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnClickCollapseViewListeners();
    }

    private void setOnClickCollapseViewListeners() {
        for (int i = 0; i < getChildCount(); i++) {
            // Every direct child must be a CollapseView; any other child makes this cast throw a
            // ClassCastException.
            CollapseView collapseView = (CollapseView) getChildAt(i);
            collapseView.setOnClickCollapseViewListener(this);
        }
    }

    @Override
    public void onCollapseViewClicked(CollapseView collapseView) {
        if (mLastOpenedCollapseView == null) {
            initLastOpenedCollapseView();
        }

        // When the clicked view is the one already open, the field is left as it is and the toggle
        // below collapses that view.
        if ((mLastOpenedCollapseView != null) && (!mLastOpenedCollapseView.equals(collapseView))) {
            mLastOpenedCollapseView.animateCollapsing();
            mLastOpenedCollapseView = collapseView;
        }

        handleClickOnCollapseView(collapseView);
    }

    private void initLastOpenedCollapseView() {
        for (int i = 0; i < getChildCount(); i++) {
            CollapseView collapseView = (CollapseView) getChildAt(i);
            if (collapseView.isOpen()) {
                mLastOpenedCollapseView = collapseView;
            }
        }
    }

    private void handleClickOnCollapseView(CollapseView collapseView) {
        if (collapseView.isOpen()) {
            collapseView.animateCollapsing();
        } else {
            collapseView.animateExpanding();
        }
    }
}
