/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model.Product, not served by any
 * registry), written from this app's calls: a product with its sku, type and price text.
 */
package com.amazon.device.iap.model;

public final class Product {

    private final String sku;
    private final ProductType productType;
    private final String price;

    public Product(String sku, ProductType productType, String price) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }
}
