/*
 * Gets the device a server account and stores the returned user locally. If there is no current
 * auth token, an old one is loaded if it exists and used for an update request, and a failed
 * update falls back to creating an account. If there is no old token, a new account is created
 * instead, and an existing token leads to a plain update. A 200 or 201 response is parsed and
 * persisted on a background task before onAccountCreatedOrUpdated fires. Any other code, or a
 * failed request that has no fallback, shows a toast and calls onAccountCreationFailed.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;

/**
 * The {@link AccountHelper} is responsible to determine if the user already
 * has an account or not and to create a new {@link User} by means of the anonymous sign in or the update
 * the user account according to the old api, if the old auth token is available.
 */
public class AccountHelper {

    private static final String LOG_TAG = AccountHelper.class.getSimpleName();

    /***
     * Handles a create account request.
     *
     * @param context         {@link Context} is used to load the old auth token.
     * @param creationCallback {@link AccountCreationListener} is invoked when we finished to create and persist the new
     *                        user information.
     */
    public static void handleCreateAccountRequest(final Context context, final AccountCreationListener creationCallback) {
        // TextUtils.isEmpty is true for both null and a zero-length token, so either one starts
        // the create-or-migrate path.
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
            sendCreateOrUpdateAccountRequest(context, creationCallback);
        } else {
            sendUpdateAccountRequest(creationCallback);
        }
    }

    private static void sendCreateOrUpdateAccountRequest(Context context, AccountCreationListener creationCallback) {
        try {
            String oldAuthToken = PreferencesHelper.getOldAuthTokenIfAvailable(context);
            // The old token is handed to ServerHelper before the update call below is made, so it
            // is in place when that request is sent.
            ServerHelper.setAuthToken(oldAuthToken);
            sendUpdateOldAccountRequest(creationCallback);
        } catch (OldAuthTokenNotAvailableException e) {
            // No old token means there is nothing to migrate, so a fresh account is requested, but
            // only if a network is available.
            sendCreateAccountRequestIfNetwork(creationCallback);
        }
    }

    /**
     * Passing true lets a failed update with the old token fall back to creating a new account.
     */
    private static void sendUpdateOldAccountRequest(final AccountCreationListener creationCallback) {
        ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(),
                createAccountRequestListener(true, creationCallback));
    }

    @NonNull
    private static RequestListener<Reader> createAccountRequestListener(final boolean isUpdate, final AccountCreationListener creationCallback) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int responseCode) {
                tryPersistAccountInformationIfNeeded(reader, responseCode, creationCallback);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                // Only a request that fails with an exception reaches this fallback. A response
                // with a non-success code goes to onResponse and is reported as a failure without
                // a create attempt.
                if (isUpdate) {
                    createAccountIfUpdateFailed();
                } else {
                    handleFail(R.string.toast_initial_fail, creationCallback);
                }
            }

            private void createAccountIfUpdateFailed() {
                if (isUpdate) {
                    sendCreateAccountRequestIfNetwork(creationCallback);
                }
            }
        };
    }

    private static void tryPersistAccountInformationIfNeeded(final Reader reader, int responseCode, AccountCreationListener creationCallback) {
        // Only 200 and 201 count as success. For example, a 401 or a 204 shows the toast and calls
        // onAccountCreationFailed.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
            tryPersistUserAsync(reader, creationCallback);
        } else {
            handleFail(R.string.toast_initial_fail, creationCallback);
        }
    }

    private static void tryPersistUserAsync(final Reader reader, final AccountCreationListener creationCallback) {
        // Parsing and persisting run off the calling thread. The listener reports success once the
        // task finishes.
        AutomaticInvokerTask<Void> persistUserTask = new AutomaticInvokerTask<Void>(createPersistUserListener(creationCallback)) {
            @Override
            protected Void doInBackground() throws Exception {
                tryPersistUser(reader, creationCallback);
                return null;
            }
        };
        Utils.executeBackgroundTask(persistUserTask);
    }

    @NonNull
    private static AutomaticInvokerTaskListener<Void> createPersistUserListener(final AccountCreationListener creationCallback) {
        return new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void aVoid) {
                invokeAccountCreatedOrUpdated(creationCallback);
            }
        };
    }

    private static void invokeAccountCreatedOrUpdated(AccountCreationListener creationCallback) {
        if (creationCallback != null) {
            creationCallback.onAccountCreatedOrUpdated();
        }
    }

    /**
     * On a parse or persist error, this reports the failure to the caller and rethrows, so the
     * background task also sees the exception.
     */
    private static void tryPersistUser(Reader reader, AccountCreationListener creationCallback) throws Exception {
        try {
            persistUser(GsonHelper.parseUserFromReader(reader));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistUser ::", e);
            handleFail(R.string.toast_initial_fail, creationCallback);
            throw e;
        }
    }

    private static void persistUser(User user) throws Exception {
        // The user is stored before any login preferences are written. If the call throws, those
        // preferences stay unchanged.
        new PersistUserCallable(user).call();
        loginInUserIfNeeded(user);
    }

    private static void loginInUserIfNeeded(User user) {
        // Anonymous users are stored but not marked as logged in, and no email is saved for them.
        if (!user.mIsAnonym) {
            PreferencesHelper.setUserIsLoggedIn(true);
            PreferencesHelper.setUserEmail(user.mEmail);
        }
    }

    private static void handleFail(int errorMsgResId, AccountCreationListener creationCallback) {
        // The toast is shown first, and the callback follows. A null callback still gets the
        // toast.
        Toaster.toastLong(errorMsgResId);
        invokeAccountCreationFailed(creationCallback);
    }

    private static void invokeAccountCreationFailed(AccountCreationListener creationCallback) {
        if (creationCallback != null) {
            creationCallback.onAccountCreationFailed();
        }
    }

    private static void sendCreateAccountRequestIfNetwork(AccountCreationListener creationCallback) {
        // Without a network no request is sent, and the failure callback fires with no toast,
        // unlike handleFail.
        if (NetworkHelper.isNetworkAvailable()) {
            ServerHelper.sendCreateAccountRequest(new DeviceInformation().toJsonString(),
                    createAccountRequestListener(false, creationCallback));
        } else {
            invokeAccountCreationFailed(creationCallback);
        }
    }

    /**
     * Sends a {@link User} update to the server if the device has a network connection.
     */
    public static void sendUpdateAccountRequest(AccountCreationListener creationCallback) {
        // This is the path for an existing auth token. Its listener has no create fallback, so any
        // failure here ends in onAccountCreationFailed.
        if (NetworkHelper.isNetworkAvailable()) {
            ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(),
                    createUpdateAccountRequestListener(creationCallback));
        } else {
            invokeAccountCreationFailed(creationCallback);
        }
    }

    @NonNull
    private static RequestListener<Reader> createUpdateAccountRequestListener(final AccountCreationListener creationCallback) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int responseCode) {
                tryPersistAccountInformationIfNeeded(reader, responseCode, creationCallback);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                // Unlike the listener built with isUpdate true, a failed request here never
                // retries as a create.
                handleFail(R.string.toast_initial_fail, creationCallback);
            }
        };
    }
}
