/*
 * Pairs a purchase type with a JSON string; the requestJson argument is stored in mReceiptJson.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.enums.PurchaseType;

public class PurchaseSuccessEvent {
    public PurchaseType mType;
    public String mReceiptJson;

    public PurchaseSuccessEvent(PurchaseType type, String requestJson) {
        mType = type;
        mReceiptJson = requestJson;
    }
}
