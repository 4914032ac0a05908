/*
 * Supplies device location through the Google Play services fused location API.
 * initLocationService builds and connects a GoogleApiClient and registers the caller. Connection
 * completes asynchronously, so reading the cached fix, the onConnected notification and the update
 * request all happen in onConnected. Every call into the fused API is guarded by
 * isGoogleApiClientConnected, so before connection those methods do nothing and
 * isLocationAvailable returns false. Fixes from onLocationChanged overwrite the shared
 * mLastLocation and are forwarded to listeners.
 */
package com.zaltafen.pmx_client.utils.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GoogleLocationHelper extends LocationHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String LOG_TAG = GoogleLocationHelper.class.getSimpleName();

    private GoogleApiClient mGoogleApiClient;

    public GoogleLocationHelper(Context context){
        super(context);
    }

    @Override
    public void initLocationService(Listener listener) {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        addListener(listener);
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // Listeners are told before updates are requested. The flag they receive comes from the
        // fused API's location availability, not from mLastLocation.
        invokeOnConnected();
        requestLocationUpdates();
    }

    @Override
    public void requestLocationUpdates() {
        if (isGoogleApiClientConnected()){
            LocationRequest request = new LocationRequest();
            // Asks for fixes about every 300,000 ms but accepts them as often as every 60,000 ms,
            // at balanced power accuracy.
            request.setInterval(LOCATION_UPDATE_INTERVAL);
            request.setFastestInterval(60 * 1000);
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
        }
    }

    private boolean isGoogleApiClientConnected(){
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    @Override
    protected void initLastKnownLocation(){
        if (isGoogleApiClientConnected()){
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
    }

    @Override
    public boolean isLocationAvailable() {
        if (isGoogleApiClientConnected()){
            LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
            return locationAvailability != null && locationAvailability.isLocationAvailable();
        }
        return false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is only logged; listeners are not told.
        Log.w(LOG_TAG, ":: onConnectionSuspended :: cause = " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Passes the connection result's error message on to each registered listener.
        invokeOnConnectionFailed(connectionResult.getErrorMessage());
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        invokeOnLocationChanged(location);
    }

    @Override
    public void stopLocationUpdates(){
        if (isGoogleApiClientConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }
}
