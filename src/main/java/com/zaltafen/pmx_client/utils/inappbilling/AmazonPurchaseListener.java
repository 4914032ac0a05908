/*
 * Receives the asynchronous Amazon purchasing callbacks and routes them to the current billing
 * helper. Each routing method fetches InAppBillingHelper.getInstance() and acts only when it is an
 * AmazonInAppBillingHelper, otherwise the response is dropped without notice. Successful purchases
 * are turned into JSON and sent to the server, purchase updates trigger a restore request, product
 * data fills the helper's prices and subscription list, and user data is ignored.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class AmazonPurchaseListener implements PurchasingListener {
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        // A null response is treated as an invalid product rather than a failure.
        if (purchaseResponse == null) {
            Toaster.toastLong(R.string.toast_product_invalid);
        } else {
            tryHandlePurchaseResponse(purchaseResponse);
        }
    }

    private void tryHandlePurchaseResponse(PurchaseResponse purchaseResponse) {
        try {
            handlePurchaseResponse(purchaseResponse);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseResponse(PurchaseResponse purchaseResponse) throws ApiNotInitializedException {
        // Only SUCCESSFUL and INVALID_SKU are acted on; other statuses such as FAILED or
        // ALREADY_PURCHASED end here with no message.
        switch(purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL:
                sendPurchaseResponseToServer(purchaseResponse);
                break;
            case INVALID_SKU:
                Toaster.toastLong(R.string.toast_product_invalid);
                break;
            default:
                break;
        }
    }

    private void sendPurchaseResponseToServer(PurchaseResponse purchaseResponse) throws ApiNotInitializedException {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // If the active helper is not the Amazon one, the purchase is not reported to the server.
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            String purchaseResponseJson = GsonHelper.parseAmazonPurchaseResponseToJson(purchaseResponse);
            ((AmazonInAppBillingHelper) inAppBillingHelper).sendPurchaseResponseToServer(purchaseResponseJson);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        if (purchaseUpdatesResponse == null) {
            Toaster.toastLong(R.string.toast_restore_failed);
        } else {
            // The response is forwarded whatever its request status, and serialization of its
            // receipts happens in the helper.
            handleSendAmazonRestoreRequest(purchaseUpdatesResponse);
        }
    }

    private void handleSendAmazonRestoreRequest(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            AmazonInAppBillingHelper amazonIabHelper = ((AmazonInAppBillingHelper) inAppBillingHelper);
            amazonIabHelper.handleSendAmazonRestoreRequest(purchaseUpdatesResponse);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {}

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        // Fills the data read later by getEditionPrice and getValidSubscriptionInfos.
        setAvailableAmazonSubscriptionIds(productDataResponse);
    }

    private void setAvailableAmazonSubscriptionIds(ProductDataResponse productDataResponse) {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // As in the other routes, product data is discarded when the active helper is not the
        // Amazon one.
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            ((AmazonInAppBillingHelper) inAppBillingHelper).setAvailableSubscriptionIds(productDataResponse);
        }
    }
}
