/*
 * Keeps both thumbs as normalized positions in 0..1 and turns them into values of the bar's number
 * type only when asked, by mapping linearly between the absolute bounds. On a touch down the
 * nearer thumb is picked, and each move drags it without letting it cross the other. On up or
 * cancel both positions snap to the values they round to and the listener is told; with
 * notify-while-dragging set, the listener also hears every move. For drawing, positions map to x
 * along a line inset by one thumb radius from each padded edge.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum
 * (Integer or Double values). The part between the thumbs is drawn in the range colour, the rest in
 * the no-range colour.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final float THUMB_RADIUS_DP = 10;
    private static final float LINE_HEIGHT_DP = 2;
    private static final float DEFAULT_WIDTH_DP = 200;

    private enum Thumb {
        MIN, MAX
    }

    /**
     * The bounds are stored as doubles whatever T is; mIsIntegerRange decides whether the values
     * handed out are Integers or Doubles.
     */
    private final double mAbsoluteMin;
    private final double mAbsoluteMax;
    private final boolean mIsIntegerRange;
    private final float mThumbRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Normalized thumb positions. The setters and trackTouch keep 0 <= min <= max <= 1.
     */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;
    private int mRangeColor;
    private int mNoRangeColor;
    private boolean mNotifyWhileDragging;
    /**
     * The thumb being dragged, or null when no drag is under way; that thumb is also drawn larger.
     */
    private Thumb mPressedThumb;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        mAbsoluteMin = absoluteMinValue.doubleValue();
        mAbsoluteMax = absoluteMaxValue.doubleValue();
        // Values are rounded to Integers only when the min bound is an Integer; any other Number
        // type is handed back as a Double.
        mIsIntegerRange = absoluteMinValue instanceof Integer;
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = THUMB_RADIUS_DP * density;
        mPaint.setStrokeWidth(LINE_HEIGHT_DP * density);
        setFocusable(true);
    }

    public void setRangeColor(int rangeColor) {
        mRangeColor = rangeColor;
        invalidate();
    }

    public void setNoRangeColor(int noRangeColor) {
        mNoRangeColor = noRangeColor;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(mNormalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // Clamped between 0 and the current max, so a min above the max puts both thumbs together.
        // When raising both, set the max first.
        mNormalizedMin = Math.max(0d, Math.min(toNormalized(value), mNormalizedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mNormalizedMax = Math.min(1d, Math.max(toNormalized(value), mNormalizedMin));
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double value = mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin);
        // Integer ranges round to the nearest whole value. For example, bounds 0..10 at position
        // 0.46 give 4.6, which is returned as 5.
        Number number = mIsIntegerRange ? (Number) Integer.valueOf((int) Math.round(value)) : (Number) Double.valueOf(value);
        return (T) number;
    }

    private double toNormalized(T value) {
        // Equal bounds give position 0 instead of a division by zero.
        return mAbsoluteMax == mAbsoluteMin ? 0d : (value.doubleValue() - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
    }

    private float toScreenX(double normalized) {
        // Position 0 sits one thumb radius right of the left padding, so a thumb at either end is
        // drawn fully inside the view.
        return (float) (getPaddingLeft() + mThumbRadius + normalized * getLineWidth());
    }

    private double toNormalizedFromScreenX(float x) {
        double lineWidth = getLineWidth();
        // Touches beyond the line ends clamp to 0 or 1, and a view too narrow to have a line maps
        // every touch to 0.
        return lineWidth <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - getPaddingLeft() - mThumbRadius) / lineWidth));
    }

    private float getLineWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default width is 200 dp and the height fits one thumb diameter plus padding;
        // resolveSize lets the parent's spec override both.
        int width = (int) (DEFAULT_WIDTH_DP * getResources().getDisplayMetrics().density);
        int height = (int) Math.ceil(2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = toScreenX(mNormalizedMin);
        float maxX = toScreenX(mNormalizedMax);

        mPaint.setColor(mNoRangeColor);
        // The full line is drawn first in the no-range colour, then the selected stretch over it,
        // then the thumbs on top.
        canvas.drawLine(toScreenX(0d), centerY, toScreenX(1d), centerY, mPaint);
        mPaint.setColor(mRangeColor);
        canvas.drawLine(minX, centerY, maxX, centerY, mPaint);
        drawThumb(canvas, minX, centerY, mPressedThumb == Thumb.MIN);
        drawThumb(canvas, maxX, centerY, mPressedThumb == Thumb.MAX);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean isPressed) {
        mPaint.setColor(mRangeColor);
        // Thumbs are filled in the range colour; the one being dragged is drawn at full radius and
        // the other at 80 percent.
        canvas.drawCircle(x, y, isPressed ? mThumbRadius : mThumbRadius * 0.8f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = findThumb(event.getX());
                // A down farther than two radii from both thumbs starts no drag, and the default
                // View handling decides what happens to the gesture.
                if (mPressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                // Keeps a scrolling parent from taking over the gesture while a thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                trackTouch(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != null) {
                    trackTouch(event.getX());
                    if (mNotifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != null) {
                    trackTouch(event.getX());
                    // Snapping comes before the listener is called, so the listener sees the
                    // rounded values the thumbs now rest on.
                    snapToValues();
                    mPressedThumb = null;
                    setPressed(false);
                    notifyListener();
                }
                break;
        }
        invalidate();
        return true;
    }

    private Thumb findThumb(float touchX) {
        float minDistance = Math.abs(touchX - toScreenX(mNormalizedMin));
        float maxDistance = Math.abs(touchX - toScreenX(mNormalizedMax));
        float touchRadius = 2 * mThumbRadius;
        if (minDistance > touchRadius && maxDistance > touchRadius) {
            return null;
        }
        if (minDistance == maxDistance) {
            // When both thumbs are equally close, as when they are stacked, a touch in the right
            // half takes the min thumb and one in the left half takes the max thumb. The picked
            // thumb can then move towards the open side instead of being blocked by the other.
            return touchX > getWidth() / 2f ? Thumb.MIN : Thumb.MAX;
        }
        return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private void trackTouch(float touchX) {
        double normalized = toNormalizedFromScreenX(touchX);
        if (mPressedThumb == Thumb.MIN) {
            // A thumb dragged past the other stops at it rather than swapping roles.
            mNormalizedMin = Math.min(normalized, mNormalizedMax);
        } else {
            mNormalizedMax = Math.max(normalized, mNormalizedMin);
        }
    }

    private void snapToValues() {
        // Rounds each position through its value. For example, with integer bounds 0..10 a
        // position of 0.46 becomes 0.5.
        mNormalizedMin = toNormalized(getSelectedMinValue());
        mNormalizedMax = toNormalized(getSelectedMaxValue());
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
