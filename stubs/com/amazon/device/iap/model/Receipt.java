/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model.Receipt, not served by any
 * registry): a purchase, as purchase responses carry it (the app sends them to its server as JSON).
 */
package com.amazon.device.iap.model;

public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final long purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, long purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }
}
