/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps, not served by any registry),
 * written from this app's calls: where to move a map's camera, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        mBounds = bounds;
        mPadding = padding;
    }

    @Override
    public String toString() {
        return "CameraUpdate[bounds=" + mBounds + ", padding=" + mPadding + "]";
    }
}
