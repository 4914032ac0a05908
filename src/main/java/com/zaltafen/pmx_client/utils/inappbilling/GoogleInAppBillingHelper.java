/*
 * Connects the app's generic purchase flow to Google Play billing through a
 * GoogleIabServiceHelper. It checks product ids and billing readiness before launching cover or
 * subscription purchases, and sends the receipt from a returned purchase intent to the server. It
 * also reads subscription prices, edition prices and past purchases, which it sends for restoring.
 * Every operation goes through mGoogleIabHelper, which is created only in initInAppBilling, so
 * that method must run before any purchase, price, restore or unbind call. The inherited
 * mPurchaseType decides which server endpoint receives a purchase receipt.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import java.util.ArrayList;
import java.util.List;

public class GoogleInAppBillingHelper extends InAppBillingHelper {

    private static final String LOG_TAG = GoogleInAppBillingHelper.class.getSimpleName();

    /**
     * Stays null until initInAppBilling runs; only checkServiceConnection, isValidPurchaseIntent
     * and isServiceConnected test it for null before use.
     */
    private GoogleIabServiceHelper mGoogleIabHelper;

    public GoogleInAppBillingHelper(Context context) {
        super(context);
    }

    @Override
    public void initInAppBilling() {
        mGoogleIabHelper = new GoogleIabServiceHelper(mContext);
        mGoogleIabHelper.setUpServiceConnection();
    }

    /**
     * Does nothing before initInAppBilling, and also does nothing while the helper is still
     * connected; it rebinds only after a lost connection.
     */
    public void checkServiceConnection() {
        if(mGoogleIabHelper != null && !mGoogleIabHelper.isServiceConnected())
            mGoogleIabHelper.setUpServiceConnection();
    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity) {
        // The empty-id check comes first, so a product with no Google id shows the invalid-product
        // toast even when billing is unavailable.
        if(TextUtils.isEmpty(cover.mGoogleProductId)) {
            showToast(R.string.toast_product_invalid);

        } else if(!mGoogleIabHelper.isReady()) {
            showToast(R.string.toast_no_iab_support);

        } else
            mGoogleIabHelper.purchaseCover(activity, cover.mGoogleProductId);
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity) {
        // Same order as purchaseCover: an empty id is reported before billing readiness is
        // checked.
        if(TextUtils.isEmpty(subscriptionType.mGoogleProductId)) {
            showToast(R.string.toast_product_invalid);

        } else if(!mGoogleIabHelper.isReady()) {
            showToast(R.string.toast_no_iab_support);

        } else
            mGoogleIabHelper.purchaseSubscription(activity, subscriptionType.mGoogleProductId);
    }

    /**
     * Acts only on the Google store build and only for an intent that passes
     * isValidPurchaseIntent; the receipt is read from the intent data. ApiNotInitializedException
     * from the server call propagates to the caller.
     */
    public void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data) throws ApiNotInitializedException {
        if(Branding.isGoogleAppStore() && isValidPurchaseIntent(requestCode, resultCode, data))
            sendGoogleReceiptToServer(mGoogleIabHelper.getPurchaseReceipt(data));
    }

    private boolean isValidPurchaseIntent(int requestCode, int resultCode, Intent data) {
        // The null check on the helper comes before its use, so a result that arrives before
        // initialisation returns false instead of throwing.
        return resultCode == Activity.RESULT_OK &&
               mGoogleIabHelper != null &&
               mGoogleIabHelper.isValidPurchaseIntent(requestCode, data);
    }

    private void sendGoogleReceiptToServer(String purchaseReceipt) throws ApiNotInitializedException {
        // Any purchase type other than COVER goes to the subscription endpoint. Both paths give
        // the same receipt to the request listener.
        if(mPurchaseType == PurchaseType.COVER)
            ServerHelper.sendGoogleCoverReceiptToServer(purchaseReceipt, createPurchaseRequestListener(purchaseReceipt));

        else
            ServerHelper.sendGoogleSubscriptionReceiptToServer(purchaseReceipt, createPurchaseRequestListener(purchaseReceipt));
    }

    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes) {
        List<String> subscriptionDetails = mGoogleIabHelper.getSubscriptionDetails(getGoogleProductIdsOfSubscriptionTypes(subscriptionTypes));
        return getSubscriptionInfosOfSubscriptionDetails(subscriptionDetails);
    }

    private ArrayList<String> getGoogleProductIdsOfSubscriptionTypes(List<SubscriptionType> subscriptionTypes) {
        ArrayList<String> productIds = new ArrayList<>();

        // Types with an empty id are skipped, so three types where one has no Google id yield two
        // ids.
        for(SubscriptionType type:subscriptionTypes)
            if(!TextUtils.isEmpty(type.mGoogleProductId))
                productIds.add(type.mGoogleProductId);

        return productIds;
    }

    private List<SubscriptionInfo> getSubscriptionInfosOfSubscriptionDetails(List<String> subscriptionDetails) {
        List<SubscriptionInfo> subscriptionInfos = new ArrayList<>();

        for(String subscriptionDetail:subscriptionDetails) {
            JsonParser parser = new JsonParser();
            // Gson rejects a detail string that is not a JSON object.
            JsonObject obj = parser.parse(subscriptionDetail).getAsJsonObject();

            JsonElement jsonProductId = obj.get("productId");
            JsonElement jsonPrice = obj.get("price");

            // toString on a JSON string element keeps its quotes, and replace removes every double
            // quote: a price element shown as "4,99 €" becomes the text 4,99 €.
            String productId = jsonProductId.toString().replace("\"", "");
            String priceText = jsonPrice.toString().replace("\"", "");

            subscriptionInfos.add(new SubscriptionInfo(productId, priceText));
        }

        return subscriptionInfos;
    }

    @Override
    public String getEditionPrice(String googleProductId) throws Exception {
        return mGoogleIabHelper.getCoverPrice(googleProductId);
    }

    @Override
    public void handleRestorePurchases() {
        List<GoogleReceipt> receipts = getGooglePurchaseReceipts();

        // Also reached with an empty list when billing is not ready, so that case shows the
        // nothing-to-restore toast too.
        if(receipts.size() > 0)
            sendRestoreRequest(receipts);
        else
            Toaster.toastLong(R.string.toast_nothing_to_restore);
    }

    private List<GoogleReceipt> getGooglePurchaseReceipts() {
        List<GoogleReceipt> receipts = new ArrayList<>();

        if(mGoogleIabHelper.isReady()) {
            List<String> purchasedCoversData = mGoogleIabHelper.getPurchasedCoversData();
            List<String> purchasedSubscriptionsData = mGoogleIabHelper.getPurchasedSubscriptionsData();

            // Cover receipts come first, then subscription receipts, in a single list.
            receipts.addAll(getGooglePurchaseReceipts(purchasedCoversData));
            receipts.addAll(getGooglePurchaseReceipts(purchasedSubscriptionsData));
        }

        return receipts;
    }

    private List<GoogleReceipt> getGooglePurchaseReceipts(List<String> purchasesData) {
        List<GoogleReceipt> receipts = new ArrayList<>();

        for(int i = 0;i < purchasesData.size();i++) {
            String purchaseData = purchasesData.get(i);

            tryAddGoogleReceipt(receipts, purchaseData);
        }

        return receipts;
    }

    private void tryAddGoogleReceipt(List<GoogleReceipt> receipts, String purchaseData) {
        try {
            // A purchase entry that fails to parse is logged and skipped, so the other receipts
            // are still restored.
            addGoogleReceipt(receipts, purchaseData);

        } catch(Exception e) {
            Log.e(LOG_TAG, ":: tryAddGoogleReceipt ::", e);
        }
    }

    private void addGoogleReceipt(List<GoogleReceipt> receipts, String purchaseData) throws Exception {
        GoogleReceipt receipt = GsonHelper.parseGoogleReceiptFromJson(purchaseData);
        receipts.add(receipt);
    }

    private void sendRestoreRequest(List<GoogleReceipt> receipts) {
        String receiptsJson = GsonHelper.parsePurchaseReceiptsToJson(new ArrayList<>(receipts));

        // Unlike the purchase path, an uninitialised API is reported as a toast here instead of
        // being thrown.
        try {
            ServerHelper.sendGoogleRestoreRequest(receiptsJson, createRestoreRequestListener());

        } catch(ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    @Override
    public boolean isServiceConnected() {
        // All three conditions must hold. The null check keeps the helper call safe before
        // initInAppBilling.
        return super.isServiceConnected() &&
               mGoogleIabHelper != null &&
               mGoogleIabHelper.isServiceConnected();
    }

    @Override
    public void unbindServices() {
        // The superclass unbinds first, then the Google helper.
        super.unbindServices();

        mGoogleIabHelper.unbindServiceConnection();
    }
}
