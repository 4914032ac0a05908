package com.zaltafen.pmx_client.listener;

/**
 * An animation listener that acts only when the animation ends.
 */
public abstract class BaseAnimationEndListener extends PMXAnimationListener {
}
