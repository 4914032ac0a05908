/*
 * Applies a logged-in user's data on the device. The auth token goes into preferences, the server
 * helper and the download manager, and the public id goes into preferences. Then the user's
 * Google, Amazon and other-store subscriptions are persisted as three separate batches. Finally,
 * the user's API links are merged into the ApiUrls kept in preferences. Each subscription batch
 * and each link is guarded on its own, so one failure is logged and the rest still run.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.concurrent.Callable;

public class PersistUserCallable implements Callable<Void> {

    private static final String LOG_TAG = PersistUserCallable.class.getSimpleName();

    private final User mUser;

    public PersistUserCallable(User user) {
        mUser = user;
    }

    /**
     * The token is stored before the subscription batches run, so later steps see the new user's
     * token. Nothing in this method catches a failure in the token or id steps, and such a failure
     * stops the whole call.
     */
    @Override
    public Void call() throws Exception {
        PreferencesHelper.setAuthToken(mUser.mAuthToken);
        ServerHelper.setAuthToken(mUser.mAuthToken);

        DownloadManager.getInstance().setAuthToken(mUser.mAuthToken);

        PreferencesHelper.setPublicUserId(mUser.mPublicId);

        // The codes 0, 1 and 2 must match the store codes PersistSubscriptionsCallable uses. That
        // is what scopes each batch's stale-row deletion to its own store.
        tryPersistGoogleSubscriptions();
        tryPersistAmazonSubscriptions();
        tryPersistOtherSubscriptions();

        persistUserLinks();

        return null;
    }

    private void tryPersistGoogleSubscriptions() {
        try {
            // Persist & delete the subscriptions provided by GooglePlay (based on their json)
            new PersistSubscriptionsCallable(mUser.getGoogleSubscriptionsFromJson(), 0).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistGoogleSubscriptions ::" + e, e);
        }
    }

    private void tryPersistAmazonSubscriptions() {
        try {
            // Persist & delete the subscriptions provided by Amazon (based on their json)
            new PersistSubscriptionsCallable(mUser.getAmazonSubscriptionsFromJson(), 1).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistAmazonSubscriptions ::" + e, e);
        }
    }

    private void tryPersistOtherSubscriptions() {
        try {
            // Persist & delete the subscriptions provided by other stores (based on their json)
            new PersistSubscriptionsCallable(mUser.getOtherSubscriptionsFromJson(), 2).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistOtherSubscriptions ::" + e, e);
        }
    }

    /**
     * The stored ApiUrls object is read, modified and written back as a whole. A link missing from
     * the user's JSON therefore leaves that field with its earlier value instead of clearing it.
     * Example: without a logout link, mLogoutUrl keeps the previously saved URL.
     */
    private void persistUserLinks() {
        ApiUrls apiUrls = PreferencesHelper.getApiUrls();

        trySetGooglePurchaseUrl(apiUrls);
        trySetGoogleSubscriptionUrl(apiUrls);
        trySetAmazonPurchaseUrl(apiUrls);
        trySetAmazonSubscriptionUrl(apiUrls);

        trySetGoogleRestoreUrl(apiUrls);
        trySetAmazonRestoreUrl(apiUrls);

        trySetLoginUrl(apiUrls);
        trySetLogoutUrl(apiUrls);
        trySetRegisterUrl(apiUrls);

        trySetGCMRegisterIdUrl(apiUrls);

        // This write must come after all the setters, or the updated fields would not be kept in
        // preferences.
        PreferencesHelper.setApiUrls(apiUrls);
    }

    /**
     * Each link setter below follows the same rule. Only LinkNotInJsonException is caught, and
     * only its message is logged, so any other exception from a getter propagates out of call().
     */
    private void trySetGooglePurchaseUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mGooglePurchasesUrl = mUser.getGooglePurchasesUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetGooglePurchaseUrl ::" + e.getMessage());
        }
    }

    private void trySetGoogleSubscriptionUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mGoogleSubscriptionsUrl = mUser.getGoogleSubscriptionUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetGoogleSubscriptionUrl ::" + e.getMessage());
        }
    }

    private void trySetAmazonPurchaseUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mAmazonPurchasesUrl = mUser.getAmazonPurchasesUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetAmazonPurchaseUrl ::" + e.getMessage());
        }
    }

    private void trySetAmazonSubscriptionUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mAmazonSubscriptionsUrl = mUser.getAmazonSubscriptionUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetAmazonSubscriptionUrl ::" + e.getMessage());
        }
    }

    private void trySetGoogleRestoreUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mGoogleRestoreUrl = mUser.getGoogleRestoreUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetGoogleRestoreUrl ::" + e.getMessage());
        }
    }

    private void trySetAmazonRestoreUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mAmazonRestoreUrl = mUser.getAmazonRestoreUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetAmazonRestoreUrl ::" + e.getMessage());
        }
    }

    private void trySetLoginUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mLoginUrl = mUser.getLoginUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetLoginUrl ::" + e.getMessage());
        }
    }

    private void trySetLogoutUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mLogoutUrl = mUser.getLogoutUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetLogoutUrl ::" + e.getMessage());
        }
    }

    private void trySetRegisterUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mRegisterUrl = mUser.getRegisterUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetRegisterUrl ::" + e.getMessage());
        }
    }

    private void trySetGCMRegisterIdUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mGCMRegisterIdUrl = mUser.getGCMRegisterIdUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetGCMRegisterIdUrl ::" + e.getMessage());
        }
    }


}
