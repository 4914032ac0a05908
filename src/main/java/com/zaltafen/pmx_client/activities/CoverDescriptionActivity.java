/*
 * Shows a cover description in a dialog-style activity. The text comes from the
 * INTENT_EXTRA_DESCRIPTION string extra and is handed to a CoverDescriptionFragment, which
 * replaces the dialog content.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.CoverDescriptionFragment;

public class CoverDescriptionActivity extends BaseDialogActivity {

	public static final String INTENT_EXTRA_DESCRIPTION = "intent_extra_cover_description";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceFragment();
	}

	private void replaceFragment() {
		// If the extra is absent, the description is null and is passed on unchanged.
		String description = getIntent().getStringExtra(INTENT_EXTRA_DESCRIPTION);
		CoverDescriptionFragment fragment = CoverDescriptionFragment.instantiateWithDescription(this, description);
		replaceFragment(fragment);
	}

}
