/*
 * Shows the kiosk help screen with a black status and navigation bar, and hides each help entry
 * whose feature is switched off in the branding settings. applyBrandingSettings runs after
 * setContentView because findViewById needs the inflated layout. Most entries map one branding
 * flag to a visibility, while categories, subscriptions and the signing text use their own rules.
 * The close handler finishes the activity.
 */
package com.zaltafen.pmx_client.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.views.HelpDescriptionItem;

public class HelpKioskActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.setStatusAndNavigationBarColorIfAboveKitkat(this, Color.BLACK);
		setContentView(R.layout.help_kiosk_layout);
		applyBrandingSettings();
	}

	private void applyBrandingSettings() {
		// The bookmarks entry depends on two flags, bookmarks_enabled and filter_menu_enabled.
		setVisibility(findViewById(R.id.help_kiosk_bookmarks), Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));
		setVisibility(findViewById(R.id.help_kiosk_categories), getCategoryHelpEntryVisibility());
		setVisibility(findViewById(R.id.help_kiosk_downloaded), Branding.getVisibilityForBoolean("filter_menu_enabled"));
		applySigningSettings();
		setVisibility(findViewById(R.id.help_kiosk_subscription), getVisibityForSubscriptions());
		setVisibility(findViewById(R.id.help_kiosk_voucher), Branding.getVisibilityForBoolean("voucher_enabled"));
		setVisibility(findViewById(R.id.help_kiosk_sharing), Branding.getVisibilityForBoolean("sharing_enabled"));
		setVisibility(findViewById(R.id.help_kiosk_restore), Branding.getVisibilityForBoolean("restore_enabled"));
		setVisibility(findViewById(R.id.help_kiosk_issues_icon), Branding.getVisibilityForBoolean("filter_menu_enabled"));
	}

	private int getCategoryHelpEntryVisibility() {
		// The categories entry shows only when the filter menu is enabled and the database holds
		// at least one category. A count of 0 hides it, and the count is not queried at all when
		// the menu is off.
		if (Branding.getBoolean("filter_menu_enabled")) {
			long categoriesCount = DatabaseHelper.getCategoriesCount();
			if (categoriesCount > 0) {
				return View.VISIBLE;
			} else {
				return View.GONE;
			}
		}
		return View.GONE;
	}

	private void applySigningSettings() {
		HelpDescriptionItem signingHelpText = (HelpDescriptionItem) findViewById(R.id.help_kiosk_signing);
		setVisibility(signingHelpText, Branding.getVisibilityForBoolean("sign_in_enabled"));

		Boolean isRegisterEnabled = Branding.getBoolean("registration_enabled");
		// With registration enabled, the signing entry describes both login and registration;
		// otherwise it describes login only.
		int descriptionTextRes = isRegisterEnabled ? R.string.help_kiosk_signing_login_and_register : R.string.help_kiosk_signing_login;
		signingHelpText.setDescriptionText(descriptionTextRes);
	}

	private int getVisibityForSubscriptions() {
		return Branding.shouldShowSubscriptionButton() ? View.VISIBLE : View.GONE;
	}

	/**
	 * Each id looked up must exist in help_kiosk_layout, since a null view would throw
	 * NullPointerException here.
	 */
	private void setVisibility(View view, int visibility) {
		view.setVisibility(visibility);
	}

	/**
	 * It is public and takes a View, so it can serve as an XML onClick handler; it only closes the
	 * help screen.
	 */
	public void onClickCloseHelp(View view) {
		finish();
	}

}
