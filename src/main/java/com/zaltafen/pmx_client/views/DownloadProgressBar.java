/*
 * A progress bar that takes whole-step values from callers and stores them multiplied by
 * INTERPOLATION_FACTOR, so ProgressBarAnimation can pass through finer intermediate values.
 * animateProgress sets the final value at once, animates toward it, and hides the bar when it
 * reaches max.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class DownloadProgressBar extends ProgressBar {

	public static final int DURATION_MILLIS = 500;
	// Progress values are scaled by this factor so the animation runs smoothly
	public static final int INTERPOLATION_FACTOR = 1000;

	public DownloadProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Max starts at 0, so any progress counts as finished until a real max is set.
		setMax(0);
	}

	@Override
	public synchronized void setMax(int max) {
		super.setMax(max * INTERPOLATION_FACTOR);
	}

	@Override
	public synchronized void setProgress(int progress) {
		// Passes values straight through, already scaled, unlike setProgressWithoutAnimation.
		super.setProgress(progress);
	}

	public void setProgressWithoutAnimation(int progress) {
		super.setProgress(progress * INTERPOLATION_FACTOR);
	}

	public void animateProgress(int progress) {
		// The start value is read before the next line overwrites it; with max 10 (10000 scaled),
		// animateProgress(3) from 0 runs 0 to 3000.
		final ProgressBarAnimation animation = new ProgressBarAnimation(this,
				getProgress(), progress * INTERPOLATION_FACTOR);
		setProgressWithoutAnimation(progress);
		animation.setDuration(DURATION_MILLIS);
		startAnimation(animation);
		hideDownloadProgressBarIfFinished();
	}

	private void hideDownloadProgressBarIfFinished() {
		int progress = getProgress();
		int max = getMax();
		boolean downloadFinished = progress >= max;
		if (downloadFinished) {
			setProgress(0);
			setVisibility(GONE);
		}
	}

	public void hide() {
		clearAnimation();
		setVisibility(GONE);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void animateToEnd() {
		// Converts back to whole steps, since animateProgress scales again: 10000 / 1000 = 10.
		int maxProgress = getMax() / INTERPOLATION_FACTOR;
		animateProgress(maxProgress);
	}
}
