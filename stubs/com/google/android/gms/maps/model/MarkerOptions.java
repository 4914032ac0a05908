/*
 * Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model, not served by any registry),
 * written from this app's calls: a marker to add to a map.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    @Override
    public String toString() {
        return "Marker[" + mTitle + " at " + mPosition + "]";
    }
}
