/*
 * Callbacks fired when a dismiss animation or an addition animation ends.
 */
package com.zaltafen.pmx_client.interfaces;

public interface OnAnimationEndListener {

	public void onDismissAnimationEnd();

	public void onAdditionAnimationEnd();
}
