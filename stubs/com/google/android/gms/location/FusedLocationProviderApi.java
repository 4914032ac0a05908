/*
 * Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location, not served
 * by any registry), written from this app's calls. It hands on Android's LocationManager: the last
 * location is the newest last known location of its providers, and updates come from every enabled
 * provider but the passive one, on the caller's looper (the main looper where the caller has none).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String LOG_TAG = FusedLocationProviderApi.class.getSimpleName();

    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = getLocationManager(client);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = getLastKnownLocation(locationManager, provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static Location getLastKnownLocation(LocationManager locationManager, String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            Log.w(LOG_TAG, ":: getLastKnownLocation :: no permission for " + provider);
            return null;
        }
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        return new LocationAvailability(!getActiveProviders(getLocationManager(client)).isEmpty());
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = getLocationManager(client);
        removeLocationUpdates(client, listener);

        android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

        for (String provider : getActiveProviders(locationManager)) {
            try {
                // This stub passes on only the request's minimum time, with a minimum distance of
                // zero, to each enabled platform provider, whereas the fused provider combines its
                // sources and applies the request's other settings, such as priority.
                locationManager.requestLocationUpdates(provider, request.getMinTime(), 0f, androidListener, looper);
            } catch (SecurityException e) {
                Log.w(LOG_TAG, ":: requestLocationUpdates :: no permission for " + provider);
            }
        }
        synchronized (mListeners) {
            mListeners.put(listener, androidListener);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener androidListener;
        synchronized (mListeners) {
            androidListener = mListeners.remove(listener);
        }
        if (androidListener != null) {
            getLocationManager(client).removeUpdates(androidListener);
        }
    }

    private static List<String> getActiveProviders(LocationManager locationManager) {
        List<String> providers = new ArrayList<String>(locationManager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
