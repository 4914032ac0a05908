/*
 * Reserves a strip below each item through getItemOffsets and paints it in onDraw, which runs
 * before the items themselves are drawn.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin line of the given colour below each item of a vertical RecyclerView.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mDividerHeight;

    public SimpleDividerItemDecoration(Context context, int colorResId) {
        mPaint.setColor(context.getResources().getColor(colorResId));
        // One density-independent pixel rounded up to whole pixels, e.g. density 1.5 gives 2 px
        // and 3.0 gives 3 px, so the line is at least one pixel high.
        mDividerHeight = (int) Math.ceil(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The strip sits below the item's bounds, so neither the item above nor the one below
        // covers it.
        outRect.set(0, 0, 0, mDividerHeight);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the width inside the list's left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Starts below the child's bottom margin, at the top of the strip reserved for it.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            canvas.drawRect(left, top, right, top + mDividerHeight, mPaint);
        }
    }
}
