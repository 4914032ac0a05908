/*
 * Login screen built on the shared signing base. The login button checks connectivity and input,
 * shows a progress dialog, removes cached entity tags for the login and base URLs, and posts the
 * email and password as JSON with this fragment as listener, so the base class handles the reply.
 * The email field is prefilled from preferences. An optional register button posts an event asking
 * for the register screen.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;

public class LoginFragment extends BaseSigningFragment {

	public static final String LOG_TAG = LoginFragment.class.getSimpleName();

	/**
	 * Read in initViews, so it must be set before the view is created; the factory below clears it
	 * right after construction.
	 */
	private boolean mIsRegisterButtonVisible;

	public LoginFragment() {
		super(R.layout.login_fragment_layout);

		mIsRegisterButtonVisible = true;
	}

	public static LoginFragment instantiateWithoutRegisterButton() {
		LoginFragment loginFragment = new LoginFragment();
		loginFragment.mIsRegisterButtonVisible = false;

		return loginFragment;
	}

	@Override
	protected void showSuccessToast() {
		toastLong(R.string.toast_login_success);
	}

	@Override
	protected void showFailToast() {
		toastLong(R.string.toast_login_failed);
	}

	@Override
	protected void initViews(View root) {
		super.initViews(root);

		initLoginButton(root);
		initRegisterButtonIfNeeded(root);
	}

	private void initLoginButton(View root) {
		View loginButton = root.findViewById(R.id.login_fragment_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Any exception from checking, validating or sending closes the progress dialog
				// and toasts the exception's message.
				try {
					loginUserIfNetwork();
				} catch (Exception e) {
					ProgressDialogHelper.dismiss();
					toastLong(e.getMessage());
				}
			}
		});
	}

	private void loginUserIfNetwork() throws Exception {
		if (NetworkHelper.isNetworkAvailable())
			loginUser();
		else
			toastLong(R.string.toast_no_internet_connection);
	}

	private void loginUser() throws Exception {
		if (isInputValid()) {
			ProgressDialogHelper.show(mContext, false);
			sendLoginUserRequest();
			// Logged after the request is sent; the label is "kiosk" when the register button is
			// shown and "reader" otherwise.
			FlurryHelper.logEvent("tap_login", mIsRegisterButtonVisible ? "kiosk" : "reader");
		}
	}

	private void sendLoginUserRequest() throws Exception {
		// Runs before the User is built, so if removal throws, no request is sent and the click
		// handler reports the message.
		removeImportantEtags();

		User user = new User(getString(mEmail), mPassword.getText().toString());
		ServerHelper.sendLoginUserRequest(user.toJsonString(), this);
	}

	private void removeImportantEtags() throws Exception {
		ETagCache.removeETag(ServerUrlHolder.getLoginUrl());
		ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
	}

	private void initRegisterButtonIfNeeded(View root) {
		if (mIsRegisterButtonVisible)
			initRegisterButton(root);
	}

	private void initRegisterButton(View root) {
		View registerButton = root.findViewById(R.id.login_fragment_register_button);
		registerButton.setVisibility(View.VISIBLE);
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBusProvider.getInstance().post(new ShowRegisterFragmentEvent());
			}
		});
	}

	@Override
	protected void initEmailInput(View root) {
		super.initEmailInput(root);

		String userEmail = PreferencesHelper.getUserEmail();
		// A missing address, or one containing "tmp", leaves the field empty, so initPasswordInput
		// keeps focus on the email.
		if (userEmail != null && !userEmail.contains("tmp"))
			mEmail.setText(userEmail);
	}
}
