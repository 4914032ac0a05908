package com.zaltafen.pmx_client.listener;

import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * An animator listener whose callbacks do nothing unless overridden.
 */
public abstract class AnimatorListener extends AnimatorListenerAdapter {
}
