/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model.PurchaseUpdatesResponse, not
 * served by any registry), written from this app's calls: the user's purchases, as receipts. The app
 * sends it to its server as JSON (Gson), so its fields are named as the data.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {

    private final String requestId;
    private final UserData userData;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(String requestId, UserData userData, List<Receipt> receipts) {
        this.requestId = requestId;
        this.userData = userData;
        this.receipts = receipts;
        this.hasMore = false;
    }
}
