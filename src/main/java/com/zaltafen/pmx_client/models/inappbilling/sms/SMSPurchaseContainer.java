/*
 * Builds the JSON body for an SMS purchase. The constructor wraps an edition id in an SMSPurchase,
 * and toJsonString nests it under this class's single key.
 */
package com.zaltafen.pmx_client.models.inappbilling.sms;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SMSPurchaseContainer {

    @SerializedName("vodafone_purchase")
    public SMSPurchase mSMSPurchase;

    public SMSPurchaseContainer(long editionId) {
        mSMSPurchase = new SMSPurchase(editionId);
    }

    /**
     * For edition 42, the result is an object whose one key holds {"edition_id":42}.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
