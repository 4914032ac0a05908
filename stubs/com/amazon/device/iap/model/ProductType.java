/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model.ProductType, not served by any
 * registry), written from this app's calls: kinds of product.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    ENTITLED, SUBSCRIPTION
}
