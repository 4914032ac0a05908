/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms.location, not served by any
 * registry), written from this app's calls: how often location updates are wanted, and how exact.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 60 * 60 * 1000;
    private long mFastestInterval = mInterval / 6;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /** The shortest time between updates that the request allows. */
    long getMinTime() {
        return Math.min(mInterval, mFastestInterval);
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + mPriority + ", interval=" + mInterval + ", fastest=" + mFastestInterval + "]";
    }
}
