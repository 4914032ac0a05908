/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps, not served by any registry), written
 * from this app's calls: a map that keeps the markers and circles added to it and where its camera was
 * moved, and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private final List<CircleOptions> mCircles = new ArrayList<CircleOptions>();
    private CameraUpdate mCamera;
    private boolean mIsMyLocationEnabled;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        mIsMyLocationEnabled = enabled;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void addCircle(CircleOptions options) {
        mCircles.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    @Override
    public String toString() {
        return "GoogleMap[markers=" + mMarkers + ", circles=" + mCircles + ", camera=" + mCamera
                + ", myLocation=" + mIsMyLocationEnabled + "]";
    }
}
