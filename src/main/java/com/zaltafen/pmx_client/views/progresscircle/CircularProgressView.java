/*
 * Draws an arc that turns and that grows and shrinks while a looping animator moves a fraction
 * from 0 to 1. show starts a new animator, and dismiss or detaching from the window stops it. Each
 * animator frame stores the fraction in mFraction and invalidates the view. onDraw then turns that
 * fraction into the arc's start angle and sweep, drawn inside the largest centred square that fits
 * within the padding.
 */
package com.zaltafen.pmx_client.views.progresscircle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.zaltafen.pmx_client.R;

/**
 * An indeterminate progress indicator: an arc in the active colour that turns and grows and shrinks
 * while the view is shown.
 */
public class CircularProgressView extends View {

    private static final int TURN_DURATION = 1500;
    private static final float STROKE_WIDTH_DP = 3;
    private static final float MIN_SWEEP_ANGLE = 20;
    private static final float MAX_SWEEP_ANGLE = 270;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private ValueAnimator mAnimator;
    private float mFraction;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Converts the stroke width from dp to pixels, so a density of 2 gives a stroke of 6 px.
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
        mPaint.setColor(getResources().getColor(R.color.active));
    }

    public void show() {
        setVisibility(VISIBLE);
        startAnimation();
    }

    public void dismiss() {
        stopAnimation();
        setVisibility(GONE);
    }

    private void startAnimation() {
        // Stops any running animator first, so a second call to show does not leave an older
        // animator also writing mFraction and invalidating.
        stopAnimation();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(TURN_DURATION);
        // With infinite repeats and a linear interpolator, the arc turns at a steady speed with no
        // pause between turns.
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinite animator so it does not keep invalidating a view that has left the
        // window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the oval's edge, so the bounds are inset by half the stroke width
        // to keep the whole stroke inside the square.
        float inset = mPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square on the longer axis. For example, a 200×100 view with no padding gives
        // size 100, left 50 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        // The sweep is 20 + 250·(1 − cos 2πf)/2. It is 20° at f = 0 and f = 1 and 270° at f = 0.5,
        // so each turn joins the next without a jump.
        float sweepAngle = MIN_SWEEP_ANGLE + (MAX_SWEEP_ANGLE - MIN_SWEEP_ANGLE)
                * (float) (1 - Math.cos(2 * Math.PI * mFraction)) / 2f;
        // A start angle of −90° is 12 o'clock. At f = 0.25 the arc starts at 3 o'clock with a
        // sweep of 145°.
        canvas.drawArc(mBounds, 360f * mFraction - 90f, sweepAngle, false, mPaint);
    }
}
