/*
 * Dialog-style login screen that picks its LoginFragment variant from the registration_enabled
 * branding flag and listens on the event bus only while resumed. A ShowRegisterFragmentEvent swaps
 * this dialog for the register dialog and logs an analytics event. A UserRequestSuccessEvent just
 * closes it.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.squareup.otto.Subscribe;

public class LoginActivity extends BaseDialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceFragment();
	}

	private void replaceFragment() {
		Boolean isRegisterEnabled = Branding.getBoolean("registration_enabled");
		if (isRegisterEnabled) {
			replaceFragment(new LoginFragment());
		} else {
			replaceFragment(LoginFragment.instantiateWithoutRegisterButton());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause keeps the @Subscribe methods from
		// firing while the activity is paused.
		tryRegisterEventBus();
	}

	@Subscribe
	public void onShowRegisterFragment(ShowRegisterFragmentEvent event) {
		Intent intent = getDialogIntent(RegisterActivity.class, getString(R.string.button_text_register), getString(R.string.icon_user));
		startActivity(intent);
		// Finishing after starting the register dialog replaces this dialog instead of stacking
		// the two.
		finish();
		FlurryHelper.logEvent("kiosk_layer_register");
	}

	@Subscribe
	public void onUserRequestSuccess(UserRequestSuccessEvent event) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		tryUnregisterEventBus();
	}

}
