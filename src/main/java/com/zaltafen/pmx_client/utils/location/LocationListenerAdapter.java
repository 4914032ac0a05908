/*
 * Implements every LocationHelper.Listener callback as a no-op, so a subclass can override only
 * the callbacks it needs.
 */
package com.zaltafen.pmx_client.utils.location;

import android.location.Location;

public class LocationListenerAdapter implements LocationHelper.Listener {

    @Override
    public void onConnected(boolean locationAvailable) {

    }

    @Override
    public void onConnectionFailed(String message) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

}
