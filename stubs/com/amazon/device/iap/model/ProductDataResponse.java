/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model.ProductDataResponse, not
 * served by any registry), written from this app's calls: the products asked for, by sku.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {

    private final String requestId;
    private final Map<String, Product> productData;

    public ProductDataResponse(String requestId, Map<String, Product> productData) {
        this.requestId = requestId;
        this.productData = productData;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
