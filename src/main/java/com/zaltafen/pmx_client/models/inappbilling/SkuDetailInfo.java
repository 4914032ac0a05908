/*
 * Plain Gson-mapped record of one product's listing details. The price stays a string, so whatever
 * formatting the JSON carries is kept unparsed.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

public class SkuDetailInfo {
    public static final String LOG_TAG = SkuDetailInfo.class.getSimpleName();

    @SerializedName("productId")
    public String mProductId;

    @SerializedName("type")
    public String mType;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("description")
    public String mDescription;

    @SerializedName("price")
    public String mPrice;
}
