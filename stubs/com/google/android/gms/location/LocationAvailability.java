/*
 * Stand-in for Google Play services' LocationAvailability (com.google.android.gms.location, not served by
 * any registry), written from this app's calls: whether locations can be had right now.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean mIsLocationAvailable;

    LocationAvailability(boolean isLocationAvailable) {
        mIsLocationAvailable = isLocationAvailable;
    }

    public boolean isLocationAvailable() {
        return mIsLocationAvailable;
    }
}
