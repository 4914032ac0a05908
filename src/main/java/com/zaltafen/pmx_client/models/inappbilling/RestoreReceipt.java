/*
 * Wraps a list of receipts so that Gson writes them as an array under the single key "receipt".
 * The constructor keeps the caller's list as given.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RestoreReceipt {
    @SerializedName("receipt")
    private List<GoogleReceipt> mGoogleReceipts;

    public RestoreReceipt(List<GoogleReceipt> goggleReceipts) {
        mGoogleReceipts = goggleReceipts;
    }
}
