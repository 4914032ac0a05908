/*
 * Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps, not served by any registry),
 * written from this app's calls: told when a MapView's map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
