/*
 * Binds to Google Play's billing service, then answers product-detail and owned-item queries and
 * starts purchases through it. setUpServiceConnection must come first. Binding is asynchronous, so
 * the queries return empty lists until onServiceConnected has stored mService and found in-app
 * billing supported, which is what isReady checks. A purchase starts with
 * startIntentSenderForResult under REQUEST_CODE_PURCHASE, and the activity checks the result
 * intent with isValidPurchaseIntent before getPurchaseReceipt reads it. unbindServiceConnection
 * clears all connection state, so the helper can be bound again.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.ProductNotFoundException;
import com.zaltafen.pmx_client.utils.Toaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3 of its API) for GoogleInAppBillingHelper:
 * binds to it, asks for product details and owned items and starts purchases.
 */
public class GoogleIabServiceHelper {

    private static final String LOG_TAG = GoogleIabServiceHelper.class.getSimpleName();

    /**
     * Public so the calling activity can match it in its result callback; isValidPurchaseIntent
     * accepts results only under this code.
     */
    public static final int REQUEST_CODE_PURCHASE = 10001;

    private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BILLING_SERVICE_PACKAGE = "com.android.vending";
    /**
     * Sent with every call to the service; the bundle keys below are the ones this version of the
     * API uses.
     */
    private static final int API_VERSION = 3;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Response codes from the service; getResponseCode also returns the error code for a value of
     * unexpected type.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final Context mContext;

    /**
     * mIsBound records that bindService accepted the request, while mService is set only once the
     * callback has delivered the binder. The two differ while connecting and after a disconnect.
     */
    private ServiceConnection mServiceConnection;
    private IInAppBillingService mService;
    private boolean mIsBound;
    private boolean mIsBillingSupported;

    public GoogleIabServiceHelper(Context context) {
        mContext = context;
    }

    /**
     * Binds to the billing service; the helper is ready once the service is connected and supports
     * in-app items.
     */
    public void setUpServiceConnection() {
        // Repeated calls while bound do nothing, so only one connection is registered at a time.
        if (mIsBound) {
            return;
        }
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                onBillingServiceConnected(IInAppBillingService.Stub.asInterface(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mIsBound stays true, so the binding remains registered with the system and a
                // later onServiceConnected restores mService; isReady is false meanwhile.
                mService = null;
                mIsBillingSupported = false;
            }
        };

        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        try {
            // bindService returns false when no service answers the intent. A SecurityException is
            // treated the same way and leaves mIsBound false.
            mIsBound = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, ":: setUpServiceConnection ::", e);
        }
        if (!mIsBound) {
            Log.w(LOG_TAG, ":: setUpServiceConnection :: no billing service to bind to");
            // Dropping the connection here means unbindServiceConnection won't try to unbind
            // something that was never bound.
            mServiceConnection = null;
        }
    }

    private void onBillingServiceConnected(IInAppBillingService service) {
        mService = service;
        try {
            // Only in-app items are checked here; the subscription queries are gated by the same
            // flag.
            mIsBillingSupported = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP)
                    == BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            Log.e(LOG_TAG, ":: onBillingServiceConnected ::", e);
            mIsBillingSupported = false;
        }
    }

    public boolean isServiceConnected() {
        return mService != null;
    }

    public boolean isReady() {
        return isServiceConnected() && mIsBillingSupported;
    }

    public void unbindServiceConnection() {
        // unbindService throws IllegalArgumentException for a connection the system doesn't know;
        // that is logged and the state is reset anyway.
        if (mIsBound && mServiceConnection != null) {
            try {
                mContext.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, ":: unbindServiceConnection :: " + e.getMessage());
            }
        }
        // Resetting every field lets setUpServiceConnection bind again from scratch.
        mIsBound = false;
        mServiceConnection = null;
        mService = null;
        mIsBillingSupported = false;
    }

    public void purchaseCover(Activity activity, String productId) {
        launchPurchaseFlow(activity, productId, ITEM_TYPE_INAPP);
    }

    public void purchaseSubscription(Activity activity, String productId) {
        launchPurchaseFlow(activity, productId, ITEM_TYPE_SUBS);
    }

    private void launchPurchaseFlow(Activity activity, String productId, String itemType) {
        try {
            // Unlike the queries, this doesn't check isReady, so mService must already be
            // connected when a purchase is launched. The empty string is the developer payload
            // argument of getBuyIntent.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), productId, itemType, "");
            int responseCode = getResponseCode(buyIntentBundle);
            // The pending intent opens Google Play's purchase screen. The outcome comes back to
            // the activity's result callback with REQUEST_CODE_PURCHASE, not to this helper.
            PendingIntent buyIntent = buyIntentBundle.getParcelable(BUY_INTENT);

            if (responseCode == BILLING_RESPONSE_RESULT_OK && buyIntent != null) {
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);

            } else {
                handlePurchaseNotStarted(productId, responseCode);
            }

        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(LOG_TAG, ":: launchPurchaseFlow ::", e);
            // Remote or intent failures reach the user as a toast with the exception message.
            Toaster.toastLong(R.string.toast_error_in_app_billing, e.getMessage());
        }
    }

    private void handlePurchaseNotStarted(String productId, int responseCode) {
        Log.w(LOG_TAG, ":: launchPurchaseFlow :: no purchase of " + productId + ", response code " + responseCode);

        // A user cancel (code 1) is only logged; any other code, e.g. 7, shows the error toast
        // with that code.
        if (responseCode != BILLING_RESPONSE_RESULT_USER_CANCELED) {
            Toaster.toastLong(R.string.toast_error_in_app_billing, "Google Play response code " + responseCode);
        }
    }

    /**
     * @return true if the result intent is the answer to a purchase this helper started, and the purchase
     * went through
     */
    public boolean isValidPurchaseIntent(int requestCode, Intent data) {
        // Extras that carry no RESPONSE_CODE count as OK, because getResponseCode maps a missing
        // code to OK. The purchase data must still be present and non-empty.
        return requestCode == REQUEST_CODE_PURCHASE &&
               data != null &&
               getResponseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK &&
               !TextUtils.isEmpty(data.getStringExtra(INAPP_PURCHASE_DATA));
    }

    /**
     * @return the purchase data (a JSON object) of a purchase's result intent
     */
    public String getPurchaseReceipt(Intent data) {
        // Reads the same extra that isValidPurchaseIntent checked, so it belongs after that check;
        // otherwise it may return null.
        return data.getStringExtra(INAPP_PURCHASE_DATA);
    }

    /**
     * @return the details (JSON objects with productId and price) of the subscriptions with these ids
     */
    public List<String> getSubscriptionDetails(ArrayList<String> productIds) {
        return getSkuDetails(ITEM_TYPE_SUBS, productIds);
    }

    public String getCoverPrice(String productId) throws Exception {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);

        // Queries just this one id as an in-app item and scans the returned JSON strings for it.
        // If the helper isn't ready the list is empty, and the method ends in
        // ProductNotFoundException, the same as for an unknown id.
        for (String skuDetails : getSkuDetails(ITEM_TYPE_INAPP, productIds)) {
            JsonObject details = new JsonParser().parse(skuDetails).getAsJsonObject();
            JsonElement price = details.get("price");

            // The price is returned as the service formats it; an entry without a price is
            // skipped.
            if (productId.equals(details.get("productId").getAsString()) && price != null) {
                return price.getAsString();
            }
        }

        throw new ProductNotFoundException(productId);
    }

    private List<String> getSkuDetails(String itemType, ArrayList<String> productIds) {
        List<String> skuDetails = new ArrayList<>();
        // No remote call is made when the service isn't ready or there are no ids; the caller then
        // gets an empty list.
        if (!isReady() || productIds.isEmpty()) {
            return skuDetails;
        }

        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, productIds);

        try {
            Bundle response = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
            ArrayList<String> detailsList = response.getStringArrayList(DETAILS_LIST);

            // A failing code or a missing list gives an empty result rather than an exception, and
            // so does a RemoteException below.
            if (getResponseCode(response) == BILLING_RESPONSE_RESULT_OK && detailsList != null) {
                skuDetails.addAll(detailsList);
            } else {
                Log.w(LOG_TAG, ":: getSkuDetails :: response code " + getResponseCode(response));
            }

        } catch (RemoteException e) {
            Log.e(LOG_TAG, ":: getSkuDetails ::", e);
        }

        return skuDetails;
    }

    /**
     * @return the purchase data (JSON objects) of the covers the user owns
     */
    public List<String> getPurchasedCoversData() {
        return getPurchasesData(ITEM_TYPE_INAPP);
    }

    /**
     * @return the purchase data (JSON objects) of the subscriptions the user owns
     */
    public List<String> getPurchasedSubscriptionsData() {
        return getPurchasesData(ITEM_TYPE_SUBS);
    }

    private List<String> getPurchasesData(String itemType) {
        List<String> purchasesData = new ArrayList<>();
        if (!isReady()) {
            return purchasesData;
        }

        // A null token asks for the first page of owned items.
        String continuationToken = null;
        try {
            do {
                Bundle response = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
                ArrayList<String> dataList = response.getStringArrayList(INAPP_PURCHASE_DATA_LIST);

                // On an error page the loop stops, but the pages read before it stay in the
                // result, so the list can be partial. A RemoteException mid-loop likewise returns
                // what was collected.
                if (getResponseCode(response) != BILLING_RESPONSE_RESULT_OK || dataList == null) {
                    Log.w(LOG_TAG, ":: getPurchasesData :: response code " + getResponseCode(response));
                    break;
                }

                purchasesData.addAll(dataList);
                // The service sends a token when more items remain; a null or empty token ends the
                // loop. E.g. two pages of 3 and 2 items give 5 entries.
                continuationToken = response.getString(INAPP_CONTINUATION_TOKEN);

            } while (!TextUtils.isEmpty(continuationToken));

        } catch (RemoteException e) {
            Log.e(LOG_TAG, ":: getPurchasesData ::", e);
        }

        return purchasesData;
    }

    /**
     * The response code of a service answer or result intent: none means OK; it may come as an Integer
     * or a Long.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle, as from an intent without extras, counts like a missing code.
        Object responseCode = bundle == null ? null : bundle.get(RESPONSE_CODE);

        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            return ((Long) responseCode).intValue();
        } else {
            return BILLING_RESPONSE_RESULT_ERROR;
        }
    }
}
