/*
 * Registration screen built on the shared signing base. It adds a password confirmation field and
 * checks that it is filled and equal to the password. It then clears field errors, removes cached
 * entity tags for the registration and base URLs, and sends the email and password as JSON. The
 * base class handles the server reply the same way it does for login.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;

public class RegisterFragment extends BaseSigningFragment {

	@SuppressWarnings("unused")
	public static final String LOG_TAG = RegisterFragment.class.getSimpleName();

	private EditText mPasswordConfirm;

	public RegisterFragment() {
		super(R.layout.register_fragment_layout);
	}

	@Override
	protected void showSuccessToast() {
		toastLong(R.string.toast_register_success);
	}

	@Override
	protected void showFailToast() {
		toastLong(R.string.toast_register_failed);
	}

	@Override
	protected void initViews(View root) {
		super.initViews(root);

		initPasswordConfirm(root);
		initRegisterButton(root);
	}

	private void initPasswordConfirm(View root) {
		mPasswordConfirm = (EditText) root.findViewById(R.id.signing_input_password_confirm);
	}

	private void initRegisterButton(View root) {
		View registerButton = root.findViewById(R.id.register_fragment_register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickRegisterButton();
			}
		});
	}

	private void onClickRegisterButton() {
		try {
			registerUserIfNetwork();
		} catch (Exception e) {
			// Any exception while checking, validating or sending is toasted as its message and
			// closes the progress dialog.
			toastLong(e.getMessage());
			dismissProgressDialog();
		}
	}

	private void registerUserIfNetwork() throws Exception {
		if (NetworkHelper.isNetworkAvailable())
			registerUser();
		else
			toastLong(R.string.toast_no_internet_connection);
	}

	public void registerUser() throws Exception {
		if (isInputValid()) {
			showProgressDialog();
			sendRegisterUserRequest();
		}
	}

	@Override
	protected boolean isInputValid() {
		boolean isValid = super.isInputValid();

		// All four checks run because of &=, so every failing field gets its own error at once.
		isValid &= ValidationHelper.isFilled(mPasswordConfirm, getString(R.string.error_text_input_empty));
		isValid &= ValidationHelper.isPasswordMatching(mPassword, mPasswordConfirm, getString(R.string.error_password_not_match));

		return isValid;
	}

	private void sendRegisterUserRequest() throws Exception {
		// Runs only after validation has passed, just before the entity tags are removed and the
		// request goes out.
		clearErrorMessages();
		removeImportantEtags();

		User user = new User(getString(mEmail), getString(mPassword));
		ServerHelper.sendRegisterUserRequest(user.toJsonString(), this);
	}

	private void clearErrorMessages() {
		mEmail.setError(null);
		mPasswordConfirm.setError(null);
	}

	private void removeImportantEtags() throws Exception {
		ETagCache.removeETag(ServerUrlHolder.getRegistrationUrl());
		ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
	}
}
