/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms.location, not served by any
 * registry), written from this app's calls: how often location updates are wanted. The priority (how
 * exact) is taken and not kept: FusedLocationApi hands on every enabled provider, whatever the priority.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 60 * 60 * 1000;
    private long mFastestInterval = mInterval / 6;

    public LocationRequest setInterval(long millis) {
        // Negative values are kept; Play services throws on them.
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** The shortest time between updates that the request allows. */
    long getMinTime() {
        return Math.min(mInterval, mFastestInterval);
    }
}
