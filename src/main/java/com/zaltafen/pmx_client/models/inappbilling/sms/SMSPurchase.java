/*
 * Holds one edition id, which Gson writes under the key "edition_id".
 */
package com.zaltafen.pmx_client.models.inappbilling.sms;

import com.google.gson.annotations.SerializedName;

public class SMSPurchase {
    @SerializedName("edition_id")
    public long mEditionId;

    public SMSPurchase(long editionId) {
        mEditionId = editionId;
    }
}
