/*
 * Draws a centred row of fixed-width horizontal lines, one per pager page; onMeasure sizes the
 * view from the line count and onDraw paints the lines, highlighting the current one. setViewPager
 * registers the indicator as the pager's page change listener, so onPageSelected keeps
 * mCurrentPage in step and redraws, and every page callback is also passed on to an optional
 * outside listener. setViewPager must be called before setCurrentItem, which drives the pager
 * directly. In circular mode the pager index is shifted back by one and wrapped, so the two edge
 * pages map onto real lines.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.zaltafen.pmx_client.interfaces.PageIndicator;

/**
 * Shows a row of short lines, one per page of a ViewPager, with the line of the current page highlighted.
 * With {@link #enableCircularViewPager()} the first and last page of the pager are taken as the fake
 * pages of a circular pager and get no line of their own.
 */
public class LinePageIndicator extends View implements PageIndicator {

    /**
     * These sizes are in dp and are turned into pixels once, in the constructor.
     */
    private static final float LINE_WIDTH_DP = 12;
    private static final float GAP_WIDTH_DP = 4;
    private static final float STROKE_WIDTH_DP = 2;

    private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mLineWidth;
    private final float mGapWidth;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private boolean mIsCircular;

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mLineWidth = LINE_WIDTH_DP * density;
        mGapWidth = GAP_WIDTH_DP * density;
        mPaintUnselected.setStrokeWidth(STROKE_WIDTH_DP * density);
        // Unselected lines are partly transparent white (alpha 0x88) and the selected line is
        // opaque white, both with the same stroke.
        mPaintUnselected.setColor(0x88FFFFFF);
        mPaintSelected.setStrokeWidth(STROKE_WIDTH_DP * density);
        mPaintSelected.setColor(Color.WHITE);
    }

    public void enableCircularViewPager() {
        mIsCircular = true;
        refresh();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Unhooks the previous pager so that it no longer moves this indicator after a switch.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        refresh();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs setViewPager first, because mViewPager is used here without a null check.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        refresh();
    }

    private void refresh() {
        // A change in page count changes the measured width, so a layout is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private int getLineCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        int count = mViewPager.getAdapter().getCount();
        // Circular mode drops the two edge pages only when there are more than two. For example, 5
        // pager pages give 3 lines, while 2 pages stay 2 lines.
        return mIsCircular && count > 2 ? count - 2 : count;
    }

    private int getSelectedLine(int lineCount) {
        // When no pages were dropped (not circular, or two pages or fewer), the pager index is the
        // line index.
        if (!mIsCircular || lineCount == mViewPager.getAdapter().getCount()) {
            return mCurrentPage;
        }
        return (mCurrentPage - 1 + lineCount) % lineCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int lineCount = getLineCount();
        // The wanted width is all lines plus the gaps between them. For example, 3 lines at
        // density 2 give 3*24 + 2*8 = 88 px plus padding. The height is just the stroke width.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + lineCount * mLineWidth
                + Math.max(0, lineCount - 1) * mGapWidth);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + mPaintSelected.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int lineCount = getLineCount();
        if (lineCount == 0) {
            return;
        }
        int selectedLine = getSelectedLine(lineCount);
        float lineAndGapWidth = mLineWidth + mGapWidth;
        float indicatorWidth = lineCount * lineAndGapWidth - mGapWidth;
        // Centres the row inside the padded area. If the view is narrower than the row, left falls
        // before the padding and the row overflows both sides evenly.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - indicatorWidth) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < lineCount; i++) {
            float startX = left + i * lineAndGapWidth;
            canvas.drawLine(startX, y, startX + mLineWidth, y, i == selectedLine ? mPaintSelected : mPaintUnselected);
        }
    }
}
