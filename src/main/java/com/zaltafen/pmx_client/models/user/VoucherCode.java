/*
 * Gson model for a single voucher code; toJsonString yields {"code":"..."}, or {} when mCode is
 * null.
 */
package com.zaltafen.pmx_client.models.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class VoucherCode {
    @SerializedName("code")
    public String mCode;

    public VoucherCode() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }
}
