/*
 * Gson-mapped holder for one purchase receipt. It has no constructor or setters, so its private
 * fields, all strings including purchase time and state, are filled by Gson reflection.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

public class GoogleReceipt {
    @SerializedName("orderId")
    private String mOrderId;

    @SerializedName("packageName")
    private String mPackageName;

    @SerializedName("productId")
    private String mProductId;

    @SerializedName("purchaseTime")
    private String mPurchaseTime;

    @SerializedName("purchaseState")
    private String mPurchaseState;

    @SerializedName("purchaseToken")
    private String mPurchaseToken;
}
