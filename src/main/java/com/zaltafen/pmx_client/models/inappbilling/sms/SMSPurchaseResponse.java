/*
 * Gson-mapped result of an SMS purchase request. It carries a status string, a message, numeric
 * ids and a HAL links object, with helpers that turn absent data into an exception or a default.
 */
package com.zaltafen.pmx_client.models.inappbilling.sms;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.SMSPurchaseResponseLinks;

public class SMSPurchaseResponse {
    @SerializedName("status")
    public String mStatus;
    @SerializedName("message")
    private String mMessage;
    @SerializedName("id")
    public long mId;
    @SerializedName("tan")
    public long mTan;
    @SerializedName("shortnumber")
    public long mShortNumber;
    @SerializedName("_links")
    private SMSPurchaseResponseLinks mLinks;

    /**
     * Throws when the response had no "_links" object; otherwise the links object decides about
     * the self link itself.
     */
    public String getSelfUrl() throws LinkNotInJsonException {
        if(mLinks == null) {
            throw new LinkNotInJsonException("self");
        }
        return mLinks.getSelfUrl();
    }

    /**
     * A null status, or one that is neither "success" nor "failed", makes both isSuccess and
     * isFailed false.
     */
    public boolean isSuccess(){
        return TextUtils.equals(mStatus, "success");
    }

    public boolean isFailed(){
        return TextUtils.equals(mStatus,"failed") ;
    }

    public String getMessage(){
        return mMessage != null ? mMessage : "";
    }
}
