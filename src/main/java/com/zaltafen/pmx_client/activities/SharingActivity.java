/*
 * Dialog-style sharing screen hosting a SharingFragment, with three public click handlers.
 * Facebook sharing is posted as a FacebookShareEvent on the event bus. Mail sharing and general
 * sharing launch activities directly and log analytics events tagged "kiosk".
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.SharingFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;

public class SharingActivity extends BaseDialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceFragment(new SharingFragment());
	}

	public void onClickShareFacebook(View view) {
		// This activity does not perform the share itself; whatever is subscribed to
		// FacebookShareEvent handles it.
		EventBusProvider.getInstance().post(new FacebookShareEvent());
	}

	public void onClickShareMail(View view) {
		ActivityLauncher.launchMailForAppSharing(this);
		FlurryHelper.logEvent("share_email", "kiosk");
	}

	public void onClickShareAll(View view) {
		ActivityLauncher.launchAppSharing(this);
		FlurryHelper.logEvent("share_all", "kiosk");
	}

}
