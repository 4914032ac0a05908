/*
 * Dialog-style activity whose only content is a ReviewFragment, placed through the base class's
 * replaceFragment when the activity is created.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.ReviewFragment;

public class ReviewActivity extends BaseDialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceFragment();
	}

	private void replaceFragment() {
		replaceFragment(new ReviewFragment());
	}

}
