/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model.PurchaseResponse, not served
 * by any registry), written from this app's calls: the outcome of a purchase, with the receipt when it
 * went through. The app sends it to its server as JSON (Gson), so its fields are named as the data.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU
    }

    private final String requestId;
    private final UserData userData;
    private final Receipt receipt;
    private final RequestStatus requestStatus;

    public PurchaseResponse(String requestId, UserData userData, Receipt receipt, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.userData = userData;
        this.receipt = receipt;
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
