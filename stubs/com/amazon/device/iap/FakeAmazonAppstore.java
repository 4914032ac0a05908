/*
 * Stand-in for the Amazon Appstore that answers PurchasingService (com.amazon.device.iap; the real one is
 * a separate app that no registry serves). It answers as for a user who has paid for nothing:
 * - product data: every sku asked for is a product, an ENTITLED one priced "0,99 €" (the store's
 *   prices and product types are set in its console, not in anything the app has);
 * - a purchase fails (FAILED) and purchase updates hold no receipts,
 * unless a test's own call to setPurchased said that the user bought the sku: then purchasing it succeeds
 * with a receipt, and purchase updates list that receipt.
 * The static methods setPurchased and reset are meant for tests only.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FakeAmazonAppstore {

    private static final String PRICE = "0,99 €";
    private static final UserData USER_DATA = new UserData("local-amazon-user", "DE");

    private static final Map<String, Receipt> sPurchases = new LinkedHashMap<String, Receipt>();

    private FakeAmazonAppstore() {
    }

    /** For tests: the user bought the sku, so purchasing it succeeds and purchase updates list it. */
    public static synchronized void setPurchased(String sku) {
        sPurchases.put(sku, new Receipt("local-receipt-" + sku, sku, ProductType.ENTITLED, System.currentTimeMillis()));
    }

    /** For tests: back to no purchases. */
    public static synchronized void reset() {
        sPurchases.clear();
    }

    static UserDataResponse answerUserData(String requestId) {
        return new UserDataResponse(requestId, USER_DATA);
    }

    static ProductDataResponse answerProductData(String requestId, Set<String> skus) {
        Map<String, Product> productData = new HashMap<String, Product>();
        for (String sku : skus) {
            productData.put(sku, new Product(sku, ProductType.ENTITLED, PRICE));
        }
        return new ProductDataResponse(requestId, productData);
    }

    static synchronized PurchaseResponse answerPurchase(String requestId, String sku) {
        if (sku == null || sku.isEmpty()) {
            return new PurchaseResponse(requestId, USER_DATA, null, PurchaseResponse.RequestStatus.INVALID_SKU);
        }
        Receipt receipt = sPurchases.get(sku);
        if (receipt == null) {
            return new PurchaseResponse(requestId, USER_DATA, null, PurchaseResponse.RequestStatus.FAILED);
        }
        return new PurchaseResponse(requestId, USER_DATA, receipt, PurchaseResponse.RequestStatus.SUCCESSFUL);
    }

    static synchronized PurchaseUpdatesResponse answerPurchaseUpdates(String requestId) {
        List<Receipt> receipts = new ArrayList<Receipt>(sPurchases.values());
        return new PurchaseUpdatesResponse(requestId, USER_DATA, receipts);
    }
}
