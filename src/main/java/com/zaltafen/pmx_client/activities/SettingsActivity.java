/*
 * Dialog-style settings screen hosting a SettingsFragment, with a click handler that opens the
 * debug branding settings for a result. When that activity returns, the app is relaunched from the
 * splash screen whatever the result code. On dismissal, a touched editions-count seek bar is reset
 * first, and only an untouched one lets the dialog close.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.SettingsFragment;

public class SettingsActivity extends BaseDialogActivity {

	public static final int DEBUG_REQUEST_CODE = 666;

	private SettingsFragment mSettingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingsFragment = new SettingsFragment();
		replaceFragment(mSettingsFragment);
	}

	public void onClickBrandingAndi(View view) {
		startActivityForResult(new Intent(this, DebugBrandingSettingsActivity.class), DEBUG_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		restartAppIfNeeded(requestCode);
	}

	private void restartAppIfNeeded(final int requestCode) {
		if (requestCode == DEBUG_REQUEST_CODE) {
			Intent intent = new Intent(this, SplashScreenActivity.class);
			// If a splash screen instance is already in the task, CLEAR_TOP closes the activities
			// above it, so the relaunch starts from the splash screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	protected void onDismissDialog() {
		if (mSettingsFragment.isEditionsCountSeekBarTouched()) {
			mSettingsFragment.resetEditionsCountSeekBar();
		} else {
			super.onDismissDialog();
		}
	}

}
