/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model.UserData, not served by any
 * registry): the store's user, as purchase responses carry it (the app sends them to its server as JSON).
 */
package com.amazon.device.iap.model;

public final class UserData {

    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }
}
