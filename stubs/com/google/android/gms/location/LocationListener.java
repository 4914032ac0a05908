/*
 * Stand-in for Google Play services' LocationListener (com.google.android.gms.location, not served by any
 * registry), written from this app's calls: hears the locations that FusedLocationApi hands on.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
