/*
 * Animates a list item's height between zero and the height it has when the animator is created,
 * by writing each animated value into the view's layout params. The constructor caches the view
 * and its LayoutParams object, and every listener mutates that one shared object and reassigns it
 * to the view. Create animators only after the view has been laid out, because getHeight() returns
 * 0 before layout and both animators would then run from 0 to 0.
 */
package com.zaltafen.pmx_client.utils;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class ListItemValueAnimatorFactory {

    private View mListItemView;
    /**
     * Shared by the update and start/end listeners, so every change made through it is seen by
     * both.
     */
    private ViewGroup.LayoutParams mLayoutParams;

    public ListItemValueAnimatorFactory(View listItemView) {
        mListItemView = listItemView;
        mLayoutParams = mListItemView.getLayoutParams();
    }

    /* ***************************************** */
    /* CREATE VALUE ANIMATORS */
    /* ***************************************** */

    /**
     * Create a {@link ValueAnimator} with the intention to <b>ADD</b> the item view into the list.
     *
     * @return a ValueAnimator ready to rock
     */
    public ValueAnimator createAdditionAnimator() {
        // Height is read at call time, so a view laid out at 120 px animates from 0 up to 120.
        int originalHeight = mListItemView.getHeight();
        return createValueAnimator(0, originalHeight);
    }

    /**
     * Create a {@link ValueAnimator} with the intention to <b>DISMISS</b> the item view of the
     * list.
     *
     * @return a ValueAnimator ready to rock
     */
    public ValueAnimator createDismissAnimator() {
        // A 120 px view animates from 120 down to 0.
        int originalHeight = mListItemView.getHeight();
        return createValueAnimator(originalHeight, 0);
    }

    /* ***************************************** */
    /* CENTRAL VALUE ANIMATOR CREATION */
    /* ***************************************** */

    private ValueAnimator createValueAnimator(int startHeight, int endHeight) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, endHeight);
        valueAnimator.addUpdateListener(createUpdateListener());
        // Pins the exact start and end heights, since update frames need not land on them.
        valueAnimator.addListener(createAnimatorListener(startHeight, endHeight));
        return valueAnimator;
    }

    /* ***************************************** */
    /* UPDATE LISTENER */
    /* ***************************************** */

    private ValueAnimator.AnimatorUpdateListener createUpdateListener() {
        return new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int newHeight = (int) valueAnimator.getAnimatedValue();
                // Update the height and invalidate layout params
                mLayoutParams.height = newHeight;
                mListItemView.setLayoutParams(mLayoutParams);
                // Visibility is only ever raised here, never hidden, so a dismissed view stays
                // VISIBLE at height 0.
                if (mLayoutParams.height > 0) {
                    mListItemView.setVisibility(View.VISIBLE);
                }
            }

        };
    }

    /* ***************************************** */
    /* ANIMATOR LISTENER */
    /* ***************************************** */

    private Animator.AnimatorListener createAnimatorListener(final int startHeight, final int endHeight) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                applyViewHeight(startHeight);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                applyViewHeight(endHeight);
            }

            // A cancelled animation keeps the height of its last frame, not endHeight.
            @Override
            public void onAnimationCancel(Animator animator) {
                /* no op */
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                /* no op */
            }

        };
    }

    private void applyViewHeight(int height) {
        // Reassigning the params makes the view request a new layout; changing the field alone
        // would not.
        mLayoutParams.height = height;
        mListItemView.setLayoutParams(mLayoutParams);
    }

}
