/*
 * Supplies device location through the platform LocationManager. initLocationService fetches the
 * manager, picks a provider, registers the caller, seeds mLastLocation from cached fixes, starts
 * updates and only then notifies listeners. That order matters because invokeOnConnected reports
 * isLocationAvailable, which reads the seeded mLastLocation. Later fixes arrive in
 * onLocationChanged, which overwrites the shared mLastLocation and forwards it to listeners.
 */
package com.zaltafen.pmx_client.utils.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class AmazonLocationHelper extends LocationHelper implements LocationListener {

    private LocationManager mLocationManager;

    /**
     * Set once by initLocationService; getBestProvider never returns null, because it falls back
     * to the passive provider.
     */
    private String mBestProvider;

    public AmazonLocationHelper(Context context){
        super(context);
    }

    @Override
    public void initLocationService(Listener listener){
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mBestProvider = getBestProvider();
        addListener(listener);
        initLastKnownLocation();
        requestLocationUpdates();
        invokeOnConnected();
    }

    @Override
    protected void initLastKnownLocation(){
        // Tries the chosen provider first, then GPS, network and passive. Each step fills
        // mLastLocation only while it is still null, so the first provider with a cached fix wins
        // and a location already held, however old, is kept.
        initLastLocationIfNeeded(mBestProvider);
        initLastLocationIfNeeded(LocationManager.GPS_PROVIDER);
        initLastLocationIfNeeded(LocationManager.NETWORK_PROVIDER);
        initLastLocationIfNeeded(LocationManager.PASSIVE_PROVIDER);
    }

    private void initLastLocationIfNeeded(String provider){
        if (mLastLocation == null){
            mLastLocation = mLocationManager.getLastKnownLocation(provider);
        }
    }

    @Override
    public void requestLocationUpdates() {
        if (mBestProvider == null){
            invokeOnConnectionFailed("GPS is not enabled");
        }
        else{
            // Asks for a fix every LOCATION_UPDATE_INTERVAL (300,000 ms) with a minimum distance
            // of 0, so updates are driven by time alone.
            mLocationManager.requestLocationUpdates(mBestProvider, LOCATION_UPDATE_INTERVAL, 0, this);
        }
    }

    private String getBestProvider(){
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String bestProvider = mLocationManager.getBestProvider(criteria, true);
        if (bestProvider == null){
            bestProvider = LocationManager.PASSIVE_PROVIDER;
        }
        return bestProvider;
    }

    @Override
    public boolean isLocationAvailable() {
        // A fix at exactly latitude 0 or longitude 0 counts as unavailable.
        return mLastLocation != null && mLastLocation.getLatitude() != 0 && mLastLocation.getLongitude() != 0;
    }

    @Override
    public void stopLocationUpdates() {
        if (mLocationManager != null){
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        invokeOnLocationChanged(location);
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
}
