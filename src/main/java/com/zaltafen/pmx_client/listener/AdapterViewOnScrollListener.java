/*
 * Posts event-bus notifications when a list reaches its bottom through a user scroll or settles at
 * its top. The same instance must be registered both as the list's scroll listener and as its
 * touch listener. onTouch arms tracking on a finger press, onScroll records whether the last item
 * is visible, and onScrollStateChanged posts the matching event.
 */
package com.zaltafen.pmx_client.listener;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;

public class AdapterViewOnScrollListener
        implements AbsListView.OnScrollListener, View.OnTouchListener {
    private boolean mIsScrollToBottom;
    private boolean mIsTouched;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        invokeScrolledAtTopOrToBottomEventIfNeeded(view, scrollState);
    }

    private void invokeScrolledAtTopOrToBottomEventIfNeeded(AbsListView listView, int scrollState) {
        // Bottom is tested first and with any scroll state, so each state change posts the bottom
        // event again while the flag holds.
        if (mIsScrollToBottom) {
            EventBusProvider.getInstance().post(new AdapterViewSrolledToBottomEvent());
        } else if (listView.getFirstVisiblePosition() == 0
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            EventBusProvider.getInstance().post(new AdapterViewSrolledAtTopEvent());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (mIsTouched) {
            // With first item 10, 5 visible and 15 total, 15 >= 15 gives true; an empty list (0 +
            // 0 >= 0) also counts as bottom.
            mIsScrollToBottom = firstVisibleItem + visibleItemCount >= totalItemCount;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouched = true;
            // Each new press clears the flag, so a stale bottom result from an earlier gesture is
            // not reported again.
            mIsScrollToBottom = false;
        }

        // Returning false leaves the touch unconsumed, so the list still receives it and scrolls.
        return false;
    }
}
