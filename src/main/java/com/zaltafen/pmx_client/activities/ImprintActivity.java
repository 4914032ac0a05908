/*
 * Presents the imprint in a dialog-style activity by placing a new ImprintFragment as its content
 * on each onCreate, keeping the reference in mImprintFragment.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.ImprintFragment;

public class ImprintActivity extends BaseDialogActivity {

	private ImprintFragment mImprintFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImprintFragment = new ImprintFragment();
		replaceFragment(mImprintFragment);
	}

}
