/*
 * Each item takes STEPS_PER_ITEM progress steps, so the bar's max is (item count - 1) * 100 and
 * item i sits at progress i * 100. The bar's own change listener records whether a touch is under
 * way. On release it rounds the progress to the nearest item, animates the thumb there and reports
 * that item to the selection listener. The item texts are drawn in extra bottom padding that the
 * constructor adds.
 */
package com.zaltafen.pmx_client.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar over a list of items whose thumb snaps to the nearest item when released.
 * The item texts are drawn below the bar, each under its snap point.
 */
public class SnappingSeekBar extends SeekBar {

    private static final int STEPS_PER_ITEM = 100;
    private static final int SNAP_ANIMATION_DURATION = 200;
    private static final float ITEM_TEXT_SIZE_SP = 14;
    private static final float ITEM_TEXT_MARGIN_DP = 4;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Height of the text strip below the bar: the font's ascent-to-descent height plus a 4 dp
     * margin.
     */
    private final int mItemTextHeight;

    private String[] mItems = new String[0];
    private int mSelectedItemIndex;
    private boolean mIsTouched;
    private OnItemSelectionListener mOnItemSelectionListener;

    public SnappingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextPaint(context);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        mItemTextHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent
                + ITEM_TEXT_MARGIN_DP * getResources().getDisplayMetrics().density);
        // Enlarges the bottom padding by the text strip so that the bar stays above the labels.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + mItemTextHeight);
        // The bar installs its own change listener; setting another one from outside replaces it
        // and ends the snapping.
        setOnSeekBarChangeListener(createOnSeekBarChangeListener());
    }

    private void initTextPaint(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Uses the theme's primary text colour, or grey when the theme gives none.
        mTextPaint.setColor(attributes.getColor(0, Color.GRAY));
        attributes.recycle();
        mTextPaint.setTextSize(ITEM_TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    private OnSeekBarChangeListener createOnSeekBarChangeListener() {
        return new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsTouched = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsTouched = false;
                // For example, progress 240 gives 2.4 and item 2, while 250 gives 2.5 and item 3,
                // because Math.round rounds halves up.
                int index = Math.round((float) getProgress() / STEPS_PER_ITEM);
                setProgressToIndexAnimated(index);
                invokeOnItemSelected(index);
            }
        };
    }

    private void invokeOnItemSelected(int index) {
        if (mOnItemSelectionListener != null) {
            mOnItemSelectionListener.onItemSelected(index, mItems[index]);
        }
    }

    public void setItems(String[] items) {
        mItems = items;
        // With one item or none the max is 0, so the thumb cannot move.
        setMax(Math.max(0, items.length - 1) * STEPS_PER_ITEM);
        invalidate();
    }

    public void setProgressToIndex(int index) {
        // Records the index and moves the thumb without animation; unlike a release, this notifies
        // no listener.
        mSelectedItemIndex = index;
        setProgress(index * STEPS_PER_ITEM);
    }

    public void setProgressToIndexAnimated(int index) {
        mSelectedItemIndex = index;
        // Animates the progress property, through setProgress, from its current value to the
        // item's step.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", getProgress(), index * STEPS_PER_ITEM);
        animator.setDuration(SNAP_ANIMATION_DURATION);
        animator.start();
    }

    public int getSelectedItemIndex() {
        return mSelectedItemIndex;
    }

    public boolean isTouched() {
        return mIsTouched;
    }

    public void setOnItemSelectionListener(OnItemSelectionListener onItemSelectionListener) {
        mOnItemSelectionListener = onItemSelectionListener;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawItemTexts(canvas);
    }

    private void drawItemTexts(Canvas canvas) {
        int lastIndex = mItems.length - 1;
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Places the baseline so each text's descent ends where the original bottom padding
        // begins.
        float textY = getHeight() - getPaddingBottom() + mItemTextHeight - mTextPaint.getFontMetrics().descent;
        for (int i = 0; i <= lastIndex; i++) {
            float halfTextWidth = mTextPaint.measureText(mItems[i]) / 2f;
            // Items are spread evenly over the padded width. For example, 3 items on 300 px sit at
            // 0, 150 and 300 plus the left padding; a single item sits at the left padding.
            float x = getPaddingLeft() + (lastIndex == 0 ? 0 : availableWidth * i / lastIndex);
            // Keeps each label fully inside the view by holding its centre at least half its width
            // from either edge.
            x = Math.max(halfTextWidth, Math.min(getWidth() - halfTextWidth, x));
            canvas.drawText(mItems[i], x, textY, mTextPaint);
        }
    }

    public interface OnItemSelectionListener {
        void onItemSelected(int itemIndex, String itemString);
    }
}
