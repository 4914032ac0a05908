package com.zaltafen.pmx_client.listener;

import android.view.animation.Animation;

/**
 * An animation listener that only needs {@link #onAnimationEnd(Animation)}; start and repeat do nothing.
 */
public abstract class PMXAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
