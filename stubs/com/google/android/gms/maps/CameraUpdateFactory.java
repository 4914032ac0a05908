/*
 * Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps, not served by any registry),
 * written from this app's calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** A camera update that shows the bounds with this padding (in pixels) around them. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
