/*
 * Pairs a product id with a price text, both passed to the constructor.
 */
package com.zaltafen.pmx_client.models.user;

public class SubscriptionInfo {
    public String mProductId;
    public String mPriceText;

    public SubscriptionInfo(String aProductId, String aPriceText) {
        this.mProductId = aProductId;
        this.mPriceText = aPriceText;
    }
}
