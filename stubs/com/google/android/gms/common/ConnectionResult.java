/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common, not served by any
 * registry), written from this app's calls: the outcome of connecting to Google Play services.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Play services gives null for a result built from a code alone.
     */
    public String getErrorMessage() {
        return mStatusCode == SUCCESS ? null : "Google Play services connection failed, status " + mStatusCode;
    }
}
