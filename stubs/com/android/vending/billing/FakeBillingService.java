/*
 * Stand-in for Google Play's in-app billing service (the service side of IInAppBillingService, in the
 * Play Store app, which no registry serves). It lives in the app's process and answers as for a user who
 * has paid for nothing:
 * - billing (API version 3) is supported for "inapp" and "subs";
 * - every sku asked about has details: productId, type, title and a price, "0,99 €" for "inapp" and
 *   "4,99 €" for "subs" (the store's prices are set in its console, not in anything the app has);
 * - the user owns nothing, and a purchase does not go through: it has no purchase screen, so getBuyIntent
 *   answers BILLING_RESPONSE_RESULT_ERROR (ITEM_ALREADY_OWNED for an owned sku) and no BUY_INTENT.
 * Only a test's own call to setPurchased makes an item owned (listed by getPurchases). The static
 * methods setPurchased and reset are meant for tests only.
 * See IInAppBillingService for how the app reaches it.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FakeBillingService extends IInAppBillingService.Stub {

    private static final String LOG_TAG = FakeBillingService.class.getSimpleName();

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final String INAPP_PRICE = "0,99 €";
    private static final String SUBS_PRICE = "4,99 €";

    private static final Map<String, Map<String, String>> sPurchases = new HashMap<String, Map<String, String>>();

    private static FakeBillingService sInstance;

    public static synchronized FakeBillingService getInstance() {
        if (sInstance == null) {
            sInstance = new FakeBillingService();
        }
        return sInstance;
    }

    /**
     * For tests: the user owns the sku of this item type ("inapp" or "subs"); getPurchases lists it with
     * this purchase data (a JSON object: orderId, packageName, productId, purchaseTime, purchaseState,
     * purchaseToken).
     */
    public static synchronized void setPurchased(String itemType, String sku, String purchaseJson) {
        Map<String, String> owned = sPurchases.get(itemType);
        if (owned == null) {
            owned = new LinkedHashMap<String, String>();
            sPurchases.put(itemType, owned);
        }
        owned.put(sku, purchaseJson);
    }

    /** For tests: back to nothing owned. */
    public static synchronized void reset() {
        sPurchases.clear();
    }

    private static boolean isSupportedType(String type) {
        return ITEM_TYPE_INAPP.equals(type) || ITEM_TYPE_SUBS.equals(type);
    }

    private static Bundle createResponse(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, responseCode);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && isSupportedType(type)
                ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList(ITEM_ID_LIST);
        if (!isSupportedType(type) || skus == null) {
            return createResponse(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }

        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            details.add(createSkuDetails(sku, type));
        }
        Bundle response = createResponse(BILLING_RESPONSE_RESULT_OK);
        response.putStringArrayList(DETAILS_LIST, details);
        return response;
    }

    private static String createSkuDetails(String sku, String type) {
        String price = ITEM_TYPE_SUBS.equals(type) ? SUBS_PRICE : INAPP_PRICE;
        try {
            return new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", price)
                    .put("title", sku)
                    .put("description", "")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!isSupportedType(type) || sku == null) {
            return createResponse(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }
        synchronized (FakeBillingService.class) {
            Map<String, String> owned = sPurchases.get(type);
            if (owned != null && owned.containsKey(sku)) {
                return createResponse(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
            }
        }
        Log.i(LOG_TAG, ":: getBuyIntent :: " + sku + " (" + type + "): no purchase screen here, the purchase fails");
        return createResponse(BILLING_RESPONSE_RESULT_ERROR);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!isSupportedType(type)) {
            return createResponse(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchaseData = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (FakeBillingService.class) {
            Map<String, String> owned = sPurchases.get(type);
            if (owned != null) {
                for (Map.Entry<String, String> entry : owned.entrySet()) {
                    skus.add(entry.getKey());
                    purchaseData.add(entry.getValue());
                    signatures.add("");
                }
            }
        }
        Bundle response = createResponse(BILLING_RESPONSE_RESULT_OK);
        response.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
        response.putStringArrayList(INAPP_PURCHASE_DATA_LIST, purchaseData);
        response.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return response;
    }
}
