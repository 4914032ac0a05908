/*
 * Implements in-app billing against the Amazon Appstore: initInAppBilling reads the stored Amazon
 * product ids and, only if there are any, registers an AmazonPurchaseListener and asks
 * PurchasingService for user data and product data. Every PurchasingService result arrives
 * asynchronously in that listener, which calls back into this helper through
 * InAppBillingHelper.getInstance(). Those callbacks fill the subscription list and price map, or
 * forward purchase and restore receipts as JSON to the server via ServerHelper. The mIsRegistered
 * flag gates the product, purchase and restore requests, so these only reach Amazon after a
 * successful initInAppBilling.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.ProductNotFoundException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonInAppBillingHelper extends InAppBillingHelper {
    /**
     * Set only in registerAmazonPurchaseListener and never reset; while false, product, purchase
     * and restore requests show a toast and do not call PurchasingService.
     */
    private boolean mIsRegistered;
    /**
     * Filled from product data responses with SKU and price of SUBSCRIPTION products; entries are
     * appended on each response and never removed.
     */
    private List<SubscriptionInfo> mValidAmazonSubscriptionIds = new ArrayList<>();
    /**
     * Maps the SKU of each ENTITLED product to its price text, as read by getEditionPrice.
     */
    private Map<String, String> mEditionPriceTextMap = new HashMap<>();

    public AmazonInAppBillingHelper(Context context) {
        super(context);
    }

    @Override
    public void initInAppBilling() {
        // With no stored ids nothing is registered, so mIsRegistered stays false and later
        // purchase or restore attempts only toast.
        Set<String> productIdSet = DatabaseHelper.getAllAmazonProductIds();

        if (!Utils.isCollectionEmpty(productIdSet)) {
            // Registration must come first because requestProductData checks mIsRegistered and
            // would otherwise only toast.
            registerAmazonPurchaseListener();
            requestProductData(productIdSet);
        }
    }

    private void registerAmazonPurchaseListener() {
        PurchasingService.registerListener(mContext, new AmazonPurchaseListener());
        // The result of this call reaches onUserDataResponse, which ignores it.
        PurchasingService.getUserData();
        mIsRegistered = true;
    }

    private void requestProductData(Set<String> productIdSet) {
        if (mIsRegistered) {
            // The result arrives later in AmazonPurchaseListener.onProductDataResponse, which
            // passes it to setAvailableSubscriptionIds.
            PurchasingService.getProductData(productIdSet);
        } else {
            Toaster.toastLong(R.string.toast_restart_app_to_fix_error);
        }
    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity) {
        // A cover without an Amazon SKU (null or empty) cannot be bought here.
        if (TextUtils.isEmpty(cover.mAmazonProductId)) {
            showToast(R.string.toast_product_invalid);
        } else {
            purchaseProduct(cover.mAmazonProductId);
        }
    }

    private void purchaseProduct(String productId) {
        if (mIsRegistered) {
            // The outcome is delivered to AmazonPurchaseListener.onPurchaseResponse, not returned.
            PurchasingService.purchase(productId);
        } else {
            Toaster.toastLong(R.string.toast_restart_app_to_fix_error);
        }
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity) {
        // Same SKU check as for covers; both paths share purchaseProduct.
        if (TextUtils.isEmpty(subscriptionType.mAmazonProductId)) {
            showToast(R.string.toast_product_invalid);
        } else {
            purchaseProduct(subscriptionType.mAmazonProductId);
        }
    }

    /**
     * Called by the listener after a SUCCESSFUL purchase; the inherited mPurchaseType picks the
     * endpoint, COVER going to the cover endpoint and any other value, null included, to the
     * subscription endpoint.
     */
    public void sendPurchaseResponseToServer(String purchaseJson) throws ApiNotInitializedException {
        if (mPurchaseType == PurchaseType.COVER) {
            sendCoverPurchaseResponseToServer(purchaseJson, createPurchaseRequestListener(purchaseJson));
        } else {
            sendSubscriptionPurchaseResponseToServer(purchaseJson, createPurchaseRequestListener(purchaseJson));
        }
    }

    private void sendCoverPurchaseResponseToServer(String purchaseJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        ServerHelper.sendAmazonCoverPurchaseResponseToServer(purchaseJson, listener);
    }

    private void sendSubscriptionPurchaseResponseToServer(String purchaseJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        ServerHelper.sendAmazonSubscriptionPurchaseResponseToServer(purchaseJson, listener);
    }

    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes) {
        return mValidAmazonSubscriptionIds;
    }

    @Override
    public String getEditionPrice(String productId) throws Exception {
        // If no ENTITLED product with this SKU came back in product data, for example before the
        // response arrives, the lookup is null and a ProductNotFoundException is thrown.
        String priceText = mEditionPriceTextMap.get(productId);

        if (priceText == null) {
            throw new ProductNotFoundException(productId);
        } else {
            return priceText;
        }
    }

    public void setAvailableSubscriptionIds(ProductDataResponse productDataResponse) {
        Map<String, Product> productData = productDataResponse.getProductData();
        // Products of any other type, such as CONSUMABLE, are skipped and stored nowhere.
        for (Map.Entry<String, Product> entry : productData.entrySet()) {
            Product product = entry.getValue();
            if (product.getProductType() == ProductType.SUBSCRIPTION) {
                mValidAmazonSubscriptionIds.add(new SubscriptionInfo(product.getSku(), product.getPrice()));
            } else if (product.getProductType() == ProductType.ENTITLED) {
                mEditionPriceTextMap.put(product.getSku(), product.getPrice());
            }
        }
    }

    @Override
    public void handleRestorePurchases() {
        requestPurchaseUpdates();
    }

    private void requestPurchaseUpdates() {
        if (mIsRegistered) {
            // Passing true asks Amazon for the full purchase history rather than only changes
            // since the last call; receipts arrive in onPurchaseUpdatesResponse.
            PurchasingService.getPurchaseUpdates(true);
        } else {
            // Without registration there is no listener to receive receipts, so the user is told
            // there is nothing to restore.
            Toaster.toastLong(R.string.toast_nothing_to_restore);
        }
    }

    public void handleSendAmazonRestoreRequest(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        sendAmazonRestoreRequest(purchaseUpdatesResponse);
    }

    private void sendAmazonRestoreRequest(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // The receipts of the response are serialized into one JSON string for the server.
        String receiptsJson = GsonHelper.parseAmazonPurchaseUpdatesResponseToJson(purchaseUpdatesResponse);
        trySendRestoreRequest(receiptsJson);
    }

    private void trySendRestoreRequest(String receiptsJson) {
        try {
            ServerHelper.sendAmazonRestoreRequest(receiptsJson, createRestoreRequestListener());
        } catch (ApiNotInitializedException e) {
            // The failure is only shown as a toast; no restore is retried.
            Toaster.toastLong(e.getMessage());
        }
    }
}
