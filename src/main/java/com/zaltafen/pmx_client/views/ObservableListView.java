/*
 * Wraps a ListView so that it is its own scroll listener, forwards every scroll event to an
 * optional outside listener, and also reports whether the list is moving up or down. onScroll
 * first forwards the raw event and then, if a direction listener is set, compares the first
 * visible item and the top of the first child view with the values kept from the previous call.
 * The two remembered fields are shared across calls and start at 0, so the first report compares
 * against item 0 at top 0.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zaltafen.pmx_client.listener.OnDetectScrollListener;

public class ObservableListView extends ListView implements AbsListView.OnScrollListener {
        /**
         * The outside listener set through the overridden setOnScrollListener; it receives
         * forwarded events instead of being registered with the platform list.
         */
        private OnScrollListener mOnScrollListener;
        private int mOldTop;
        private int mOldFirstVisibleItem;

        private OnDetectScrollListener mOnDetectScrollListener;

        public ObservableListView(Context context) {
                super(context);
                initListeners();
        }

        public ObservableListView(Context context, AttributeSet attrs) {
                super(context, attrs);
                initListeners();
        }

        /**
         * Registers this view with the superclass directly, bypassing the override below, which
         * would only store the listener in a field.
         */
        private void initListeners() {
                super.setOnScrollListener(this);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
                invokeOnScrollStateChanged(view, scrollState);
        }

        private void invokeOnScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null)
                        mOnScrollListener.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                invokeOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Forwarding runs before direction detection, so the outside listener always sees
                // an event before any direction callback for it.
                detectListScrollIfNeeded(view, firstVisibleItem);
        }

        private void invokeOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null)
                        mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        private void detectListScrollIfNeeded(AbsListView view, int firstVisibleItem) {
                if (mOnDetectScrollListener != null)
                        detectListScroll(view, firstVisibleItem);
        }

        /**
         * Within the same first item, a larger child top means content moved down, so the user is
         * scrolling up; for example, a top going from -40 to -20 reports up. An unchanged top with
         * the same item reports nothing. When the first item changes, only the index is compared:
         * going from item 5 to 3 reports up, and going from 3 to 5 reports down. An empty list has
         * no child 0 and is treated as top 0.
         */
        private void detectListScroll(AbsListView absListView, int firstVisibleItem) {
                final View view = absListView.getChildAt(0);
                final int top = (view == null) ? 0 : view.getTop();
                final int scrollY = computeVerticalScrollOffset();
                if (firstVisibleItem == mOldFirstVisibleItem) {
                        if (top > mOldTop) {
                                mOnDetectScrollListener.onUpScrolling(scrollY);
                        } else if (top < mOldTop) {
                                mOnDetectScrollListener.onDownScrolling(scrollY);
                        }
                } else {
                        if (firstVisibleItem < mOldFirstVisibleItem) {
                                mOnDetectScrollListener.onUpScrolling(scrollY);
                        } else {
                                mOnDetectScrollListener.onDownScrolling(scrollY);
                        }
                }

                // The current values become the baseline for the next onScroll call, so each
                // report describes movement since the previous event only.
                mOldTop = top;
                mOldFirstVisibleItem = firstVisibleItem;
        }

        /**
         * Overridden so callers never replace this view as the platform listener; null simply
         * stops forwarding.
         */
        @Override
        public void setOnScrollListener(OnScrollListener onScrollListener) {
                mOnScrollListener = onScrollListener;
        }

        public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
                mOnDetectScrollListener = onDetectScrollListener;
        }
}
