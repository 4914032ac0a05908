/*
 * Shows one of two icon resources, read from layout attributes, and switches between them with a
 * short two-phase animation. The constructor reads the attributes and shows icon A. swapToA and
 * swapToB pass the target icon to swap, which picks the scale, rotation or overshoot animation
 * from the configured id. Each animation shrinks the view, sets the new icon when that phase ends,
 * then grows the view back. The without-animation methods set the icon at once.
 */
package com.zaltafen.pmx_client.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.zaltafen.pmx_client.R;

public class SwapIconView extends IconView {

    private static final int SWAP_ANIMATION_SCALE = 0;
    private static final int SWAP_ANIMATION_ROTATION = 1;
    private static final int SWAP_ANIMATION_OVERSHOOT = 2;

    /**
     * Both icon ids default to 0 when the attribute is missing from the layout.
     */
    private int mIconAResId;
    private int mIconBResId;
    /**
     * Set only when a first animation phase ends or by a without-animation method, so the
     * constructor leaves it at 0 even though icon A is shown.
     */
    private int mCurrentIconId;
    private Interpolator mLinearInterpolator;
    private Interpolator mOvershootInInterpolator;

    /**
     * Selects one of the SWAP_ANIMATION constants; any other value makes swap do nothing.
     */
    private int mSwapAnimationId;

    public SwapIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInterpolator(context);
        handleAttributeSet(context, attrs);
        setIcon(mIconAResId);
    }

    private void initInterpolator(Context context) {
        mLinearInterpolator = new LinearInterpolator();
        mOvershootInInterpolator = new OvershootInterpolator();
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        // Attributes are read by position (0 icon A, 1 icon B, 2 animation), so these indices must
        // follow the order of the SwapIconView styleable.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwapIconView, 0, 0);
        try {
            mIconAResId = typedArray.getResourceId(0, 0);
            mIconBResId = typedArray.getResourceId(1, 0);
            mSwapAnimationId = typedArray.getInt(2, 0);
        } finally {
            // Recycling in finally releases the array even if a read throws.
            typedArray.recycle();
        }
    }

    /**
     * initial state is Icon A
     */
    public void swapToA() {
        // The check compares against mCurrentIconId, which changes only after the shrink phase, so
        // a second call during that phase starts the animation again.
        if(mCurrentIconId != mIconAResId) {
            swap(mIconAResId);
        }
    }

    public void swapToB() {
        if(mCurrentIconId != mIconBResId) {
            swap(mIconBResId);
        }
    }

    /**
     * Falls through without changing the icon or mCurrentIconId when mSwapAnimationId is not 0, 1
     * or 2.
     */
    public void swap(int nextIcon) {
        switch (mSwapAnimationId) {
            case SWAP_ANIMATION_SCALE:
                swapWithScale(nextIcon);
                return;
            case SWAP_ANIMATION_ROTATION:
                swapWithRotation(nextIcon);
                return;
            case SWAP_ANIMATION_OVERSHOOT:
                swapWithOvershoot(nextIcon);
                return;
        }
    }

    private void swapWithRotation(final int iconId) {
        // Resets rotation so the spin always runs from 0 to 180 degrees; the second phase spins
        // back to 0 while growing, 200 ms in all.
        setRotation(0);
        animate()
                .scaleX(0.4f)
                .scaleY(0.4f)
                .rotation(180)
                .setDuration(100)
                .setStartDelay(0)
                .setInterpolator(mLinearInterpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrentIconId = iconId;
                        setIcon(iconId);
                        // animate() returns the same animator, so the linear interpolator set
                        // above still applies here.
                        animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .rotation(0)
                                .setStartDelay(0)
                                .setDuration(100)
                                .setListener(null);
                    }
                });
    }

    private void swapWithScale(final int iconId) {
        // Resets any rotation from an interrupted rotation swap before shrinking to a tenth of
        // full size.
        setRotation(0);
        animate()
                .scaleX(0.1f)
                .scaleY(0.1f)
                .setDuration(100)
                .setStartDelay(0)
                .setInterpolator(mLinearInterpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrentIconId = iconId;
                        setIcon(iconId);
                        animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setStartDelay(0)
                                .setDuration(100)
                                .setListener(null);
                    }
                });
    }

    private void swapWithOvershoot(final int iconId) {
        animate()
                .scaleX(0.6f)
                .scaleY(0.6f)
                .setDuration(150)
                .setStartDelay(0)
                .setInterpolator(null)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrentIconId = iconId;
                        setIcon(iconId);
                        animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(150)
                                .setStartDelay(0)
                                .setInterpolator(mOvershootInInterpolator)
                                .setListener(null);
                    }
                });
    }

    /**
     * initial state is Icon A
     */
    public void swapToAWithouAnimation() {
        // Updates the current id along with the icon, so a later swapToA call is skipped.
        mCurrentIconId = mIconAResId;
        setIcon(mIconAResId);
    }

    public void swapToBWithouAnimation() {
        mCurrentIconId = mIconBResId;
        setIcon(mIconBResId);
    }
}
