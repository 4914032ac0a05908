package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;

/**
 * Model link in the HAL _links container
 */
public class JsonHalLink {

    /** JSON Attribute of Link URL */
    @SerializedName("href")
    private String mHref;

    /**
     * URL
     *
     * @return The URL in String
     */
    public String getUrl() {
        return mHref;
    }

    /**
     * Set the URL of Link
     *
     * @param pUrl The URL for the attribute
     */
    public void setUrl(String pUrl) {
        mHref = pUrl;
    }

}
