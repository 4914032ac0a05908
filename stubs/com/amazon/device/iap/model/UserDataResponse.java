/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model.UserDataResponse, not served
 * by any registry), written from this app's calls: the answer to PurchasingService.getUserData.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {

    private final String requestId;
    private final UserData userData;

    public UserDataResponse(String requestId, UserData userData) {
        this.requestId = requestId;
        this.userData = userData;
    }
}
