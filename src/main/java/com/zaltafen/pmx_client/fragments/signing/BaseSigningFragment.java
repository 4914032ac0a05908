/*
 * Shared base for the login and register screens: it inflates the layout its subclass picks, binds
 * the email and password fields, validates them, and acts as the request listener for the server
 * call the subclass sends. A successful response is parsed into a user, stored, marked as logged
 * in, announced on the event bus and toasted. A failed one shows the server's error messages or
 * the subclass's failure toast, and marks the user as logged out. Both outcomes end by dismissing
 * the progress dialog the subclass showed before sending.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public abstract class BaseSigningFragment extends BaseFragment implements RequestListener<Reader> {

	private static final String LOG_TAG = BaseSigningFragment.class.getSimpleName();

	protected EditText mEmail;
	protected EditText mPassword;

	/**
	 * Set by the subclass constructor and inflated in onCreateView.
	 */
	private int mLayoutResId;

	protected abstract void showSuccessToast();

	protected abstract void showFailToast();

	public BaseSigningFragment(int layoutResId) {
		super();

		mLayoutResId = layoutResId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(mLayoutResId, container, false);

		initViews(root);

		return root;
	}

	/**
	 * Email is bound before password because initPasswordInput reads the email field; subclasses
	 * override this to bind their extra views after calling it.
	 */
	protected void initViews(View root) {
		initEmailInput(root);
		initPasswordInput(root);
	}

	protected void initEmailInput(View root) {
		mEmail = (EditText) root.findViewById(R.id.signing_input_email);
	}

	private void initPasswordInput(View root) {
		mPassword = (EditText) root.findViewById(R.id.signing_input_password);

		// When the email field already holds text, such as a stored address a subclass filled in,
		// focus moves straight to the password.
		if (!TextUtils.isEmpty(getString(mEmail)))
			mPassword.requestFocus();
	}

	protected boolean isInputValid() {
		boolean isValid = ValidationHelper.isFilled(mEmail, getString(R.string.error_text_input_empty));
		// The non-short-circuit &= makes both checks run, so an empty email does not hide the
		// error on an empty password.
		isValid &= ValidationHelper.isFilled(mPassword, getString(R.string.error_text_input_empty));

		return isValid;
	}

	protected String getString(EditText editText) {
		return editText.getText().toString();
	}

	@Override
	public void onResponse(final Reader reader, int statusCode) {
		// Any exception while handling the response is logged and turned into the failure toast,
		// and the dialog is dismissed in either case.
		tryHandleJsonResponse(reader);
		ProgressDialogHelper.dismiss();
	}

	private void tryHandleJsonResponse(final Reader reader) {
		try {
			handleResponse(reader);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryHandleJsonResponse ::" + e, e);
			showFailToast();
		}
	}

	private void handleResponse(final Reader reader) throws Exception {
		// If parsing or storing throws, the later steps are skipped, so there is no success toast,
		// no event and no keyboard dismissal.
		persistUser(reader);
		showSuccessToast();
		EventBusProvider.getInstance().post(new UserRequestSuccessEvent());
		dismissKeyboard();
	}

	private void dismissKeyboard() {
		// The fragment may be detached by the time the response arrives, and getActivity then
		// returns null.
		if (isAdded())
			UiUtils.dismissKeyboard(getActivity());
	}

	private void persistUser(final Reader reader) throws Exception {
		User user = GsonHelper.parseUserFromReader(reader);
		new PersistUserCallable(user).call();
		PreferencesHelper.setUserIsLoggedIn(true);
		// The stored email comes from the input field rather than from the parsed user.
		PreferencesHelper.setUserEmail(getString(mEmail));
	}

	@Override
	public void onResponseFailed(Exception e) {
		handleFailToast(e);
		// Any failure leaves the user flagged as logged out, even if an earlier login had set the
		// flag.
		PreferencesHelper.setUserIsLoggedIn(false);
		ProgressDialogHelper.dismiss();
	}

	private void handleFailToast(Exception e) {
		if (e instanceof StatusCodeException)
			tryShowErrorToasts((StatusCodeException) e);
		else
			showFailToast();
	}

	private void tryShowErrorToasts(StatusCodeException e) {
		try {
			showErrorToasts(e);
		} catch (Exception ex) {
			showFailToast();
		}
	}

	private void showErrorToasts(StatusCodeException e) throws Exception {
		// The error body is parsed as JSON; if parsing throws, tryShowErrorToasts falls back to
		// the failure toast.
		String json = e.getResponseString();
		ServerError serverError = GsonHelper.parseServerErrorFromJson(json);
		if (serverError == null) {
			showFailToast();
		} else {
			showErrorToasts(serverError);
		}
	}

	private void showErrorToasts(ServerError serverError) {
		// One long toast per server error string, so an empty list shows no toast at all.
		for (String error : serverError.mErrors)
			toastLong(error);
	}
}
