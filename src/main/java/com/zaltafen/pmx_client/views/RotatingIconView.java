/*
 * An icon that spins using the rotate animation resource, starting as soon as it is built. dismiss
 * stops the spin and removes the view from layout, and show restarts the same loaded animation and
 * makes the view visible again.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zaltafen.pmx_client.R;

public class RotatingIconView extends IconView {

    /**
     * Loaded once and reused, so show can restart it after dismiss has cleared it.
     */
    private Animation mAnimation;

    public RotatingIconView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        startAnimation();
    }

    private void startAnimation() {
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation);
        startAnimation(mAnimation);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void dismiss() {
        // Clearing the animation first stops the rotation instead of only hiding the icon while it
        // keeps spinning.
        clearAnimation();
        setVisibility(GONE);
    }

    public void show() {
        startAnimation(mAnimation);
        setVisibility(VISIBLE);
    }

}
