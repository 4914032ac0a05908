/*
 * Holds at most one page view, which the adapter makes during layout for the displayed index and
 * which is dropped whenever the adapter or index changes. The page view's size is the fit-to-view
 * size times mScale, and its top-left corner is kept in mPageLeft and mPageTop. Drags, flings and
 * pinches change that corner, and layoutPageView clamps it. Touches go to a scale detector (only
 * with zoom on) and to a gesture detector; a fling runs by posting a runnable that advances a
 * Scroller each frame. While attached the view is registered on the event bus, and any bitmap-set
 * event hides the progress indicator.
 */
package com.zaltafen.pmx_client.views.pdf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Scroller;

import com.artifex.mupdfdemo.MuPDFView;
import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.PDFBitmapSetEvent;

/**
 * Shows the page view its adapter makes for the displayed index, fitted into the view, and lets the user
 * zoom it by pinching (up to the max scale) and move it by dragging and flinging. The page view hears of
 * every change of scale and position and of single and double taps (as a {@link MuPDFView}).
 * If enabled, a progress indicator turns over the page until a PDF page's bitmap is set.
 */
public class PDFReaderView extends AdapterView<Adapter> {

    private Adapter mAdapter;
    /**
     * Adapter position to show; a value at or beyond the adapter count shows nothing.
     */
    private int mDisplayedViewIndex;
    private View mPageView;
    private ProgressBar mProgressIndicator;

    /**
     * Zoom relative to fit-to-view. The pinch handler keeps it between 1 and mMaxScale, and
     * zoomOut resets it to 1.
     */
    private float mScale = 1f;
    private float mMaxScale = 1f;
    private int mPageLeft;
    private int mPageTop;
    private boolean mIsZoomEnabled = true;
    private boolean mIsProgressIndicatorEnabled;
    /**
     * True during a pinch; drags and flings are ignored then so that they do not fight the zoom.
     */
    private boolean mIsScaling;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final Scroller mScroller;
    /**
     * Posted again after each scroller step until the fling ends, and removed on a touch down and
     * on detach.
     */
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            handleFling();
        }
    };

    public PDFReaderView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new PageGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new PageScaleListener());
        mScroller = new Scroller(context);
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        // The page view is only dropped here; the next layout builds the new one.
        removePageView();
    }

    @Override
    public View getSelectedView() {
        return mPageView;
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    public void setDisplayedViewIndex(int index) {
        mDisplayedViewIndex = index;
        removePageView();
    }

    private void removePageView() {
        if (mPageView != null) {
            // removeViewInLayout requests no layout of its own; the single requestLayout below
            // leads to onLayout, which adds the new page view.
            removeViewInLayout(mPageView);
            mPageView = null;
        }
        requestLayout();
    }

    public void setIsZoomEnabled(boolean isZoomEnabled) {
        mIsZoomEnabled = isZoomEnabled;
    }

    public void setIsProgressIndicatorEnabled(boolean isProgressIndicatorEnabled) {
        mIsProgressIndicatorEnabled = isProgressIndicatorEnabled;
        if (!isProgressIndicatorEnabled) {
            hideProgressIndicator();
        }
    }

    public void setMaxScale(float maxScale) {
        // Values below 1 are raised to 1, so the page never zooms out below fit.
        mMaxScale = Math.max(1f, maxScale);
    }

    public void zoomOut() {
        // Stops a running fling so that it does not move the page after the reset.
        mScroller.forceFinished(true);
        mScale = 1f;
        // At scale 1 the page is no larger than the view, so layoutPageView centres it.
        layoutPageView();
        if (mPageView != null) {
            ((MuPDFView) mPageView).setScale(mScale);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so the bus drops this view on detach.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBusProvider.getInstance().unregister(this);
        // Drops a pending fling step so that it does not run after the view is detached.
        removeCallbacks(mFlingRunnable);
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onPDFBitmapSet(PDFBitmapSetEvent event) {
        // Any bitmap-set event hides the indicator, whichever page it came from.
        hideProgressIndicator();
    }

    private void hideProgressIndicator() {
        if (mProgressIndicator != null) {
            mProgressIndicator.setVisibility(GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The page view is created here, during the layout that removePageView requested.
        if (mPageView == null && mAdapter != null && mDisplayedViewIndex < mAdapter.getCount()) {
            addPageView();
        }
        layoutPageView();
        layoutProgressIndicator();
    }

    private void addPageView() {
        // Nothing is recycled: the convertView passed is always null.
        mPageView = mAdapter.getView(mDisplayedViewIndex, null, this);
        // Index 0 keeps the page below the progress indicator, which is added at the end.
        addViewInLayout(mPageView, 0, generateDefaultLayoutParams(), true);
        layoutPageView();
        ((MuPDFView) mPageView).setScale(mScale);
        if (mIsProgressIndicatorEnabled) {
            showProgressIndicator();
        }
    }

    private void showProgressIndicator() {
        if (mProgressIndicator == null) {
            mProgressIndicator = new ProgressBar(getContext());
            mProgressIndicator.setIndeterminate(true);
            // Added once and afterwards only shown or hidden.
            addViewInLayout(mProgressIndicator, -1, generateDefaultLayoutParams(), true);
        }
        mProgressIndicator.setVisibility(VISIBLE);
    }

    private void layoutProgressIndicator() {
        if (mProgressIndicator != null) {
            // Measured without constraints and then centred in the view.
            mProgressIndicator.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int width = mProgressIndicator.getMeasuredWidth();
            int height = mProgressIndicator.getMeasuredHeight();
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            mProgressIndicator.layout(left, top, left + width, top + height);
        }
    }

    /**
     * Sizes the page view to the view's size times the scale and places it at the page position, kept so
     * that a page larger than the view covers it and a smaller one is centred.
     */
    private void layoutPageView() {
        // Without a size there is nothing to fit against, so placement waits for a real size.
        if (mPageView == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mPageView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The fit scale is the smaller of the width and height ratios, with Math.max guarding a
        // zero-sized page. For example, a 600x800 page in a 1080x1920 view gives min(1.8, 2.4) =
        // 1.8, so at scale 2 the page is 2160x2880.
        float fitScale = Math.min((float) getWidth() / Math.max(1, mPageView.getMeasuredWidth()),
                (float) getHeight() / Math.max(1, mPageView.getMeasuredHeight()));
        int width = (int) (mPageView.getMeasuredWidth() * fitScale * mScale);
        int height = (int) (mPageView.getMeasuredHeight() * fitScale * mScale);
        mPageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mPageLeft = clampPosition(mPageLeft, width, getWidth());
        mPageTop = clampPosition(mPageTop, height, getHeight());
        mPageView.layout(mPageLeft, mPageTop, mPageLeft + width, mPageTop + height);
    }

    private int clampPosition(int position, int pageSize, int viewSize) {
        // A page no larger than the view is centred; a larger one is held between view minus page
        // and 0, so no gap opens at an edge. For example, a 2160 px page in a 1080 px view keeps
        // left within -1080..0.
        return pageSize <= viewSize ? (viewSize - pageSize) / 2 : Math.max(viewSize - pageSize, Math.min(0, position));
    }

    private void movePageViewTo(int left, int top) {
        mPageLeft = left;
        mPageTop = top;
        // The page view hears of every move, from drags and from fling steps alike.
        layoutPageView();
        ((MuPDFView) mPageView).onScroll();
    }

    private void handleFling() {
        if (mPageView == null) {
            return;
        }
        // computeScrollOffset advances the scroller to the current time; true means the fling is
        // still running.
        if (mScroller.computeScrollOffset()) {
            movePageViewTo(mScroller.getCurrX(), mScroller.getCurrY());
            post(mFlingRunnable);
        } else {
            ((MuPDFView) mPageView).onScrollSettled();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mPageView == null) {
            return false;
        }
        // Reports that it can scroll sideways only while the page sticks out on that side, so a
        // parent that asks can take over the gesture at an edge.
        return direction < 0 ? mPageView.getLeft() < 0 : mPageView.getRight() > getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPageView == null) {
            return false;
        }
        // With zoom off, the scale detector never sees the touches.
        if (mIsZoomEnabled) {
            mScaleGestureDetector.onTouchEvent(event);
            if (event.getPointerCount() > 1) {
                // A second finger stops the parent from intercepting the pinch.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The gesture detector runs first, so a fling started by this up has already made the
        // scroller busy. Otherwise the page has stopped and the page view is told now; a fling
        // tells it when the scroller finishes.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
            ((MuPDFView) mPageView).onScrollSettled();
        }
        return true;
    }

    private class PageGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            // A new touch stops any fling in progress.
            mScroller.forceFinished(true);
            removeCallbacks(mFlingRunnable);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (!mIsScaling) {
                // The distances are how far the finger moved back since the last event, so they
                // are subtracted to make the page follow the finger.
                movePageViewTo(mPageLeft - (int) distanceX, mPageTop - (int) distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (mIsScaling) {
                return false;
            }
            // The bounds allow any position from view minus page up to 0 on each axis, and
            // layoutPageView clamps again at each step.
            mScroller.fling(mPageLeft, mPageTop, (int) velocityX, (int) velocityY,
                    Math.min(0, getWidth() - mPageView.getWidth()), Math.max(0, getWidth() - mPageView.getWidth()),
                    Math.min(0, getHeight() - mPageView.getHeight()), Math.max(0, getHeight() - mPageView.getHeight()));
            post(mFlingRunnable);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            ((MuPDFView) mPageView).passClickEvent(event.getX(), event.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            ((MuPDFView) mPageView).passDoubleClickEvent(event.getX(), event.getY());
            return true;
        }
    }

    private class PageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch starts only with zoom on; returning false makes the detector ignore the rest
            // of that gesture.
            mIsScaling = mIsZoomEnabled;
            return mIsZoomEnabled;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The new scale is clamped to 1..mMaxScale, and the factor is the change actually
            // applied. For example, scale 2 with max 3 and a pinch of 2 gives scale 3 and factor
            // 1.5.
            float scale = Math.max(1f, Math.min(mMaxScale, mScale * detector.getScaleFactor()));
            float factor = scale / mScale;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            mScale = scale;
            // Keeps the point under the fingers fixed. With focus 500, left -100 and factor 1.5,
            // left moves to 500 - 600*1.5 = -400.
            mPageLeft = (int) (focusX - (focusX - mPageLeft) * factor);
            mPageTop = (int) (focusY - (focusY - mPageTop) * factor);
            layoutPageView();
            ((MuPDFView) mPageView).setScale(mScale);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsScaling = false;
        }
    }
}
