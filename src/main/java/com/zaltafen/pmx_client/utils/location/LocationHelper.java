/*
 * Defines the shared base for location sources and holds one process-wide instance. instantiate
 * picks between the LocationManager-based and the Google Play services implementations using
 * Branding.isAmazonAppStore(). Subclasses fill mLastLocation and call the invoke methods, which
 * pass each event to every registered Listener. instantiate must run before getInstance, which
 * otherwise throws IllegalStateException.
 */
package com.zaltafen.pmx_client.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zaltafen.pmx_client.exceptions.LocationNotFoundException;
import com.zaltafen.pmx_client.utils.Branding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LocationHelper {

    public static final int LOCATION_UPDATE_INTERVAL = 1000 * 60 * 5;

    private static LocationHelper mInstance;

    protected Context mContext;

    /**
     * Copy-on-write list, so listeners can be added or removed, even from inside a callback, while
     * an invoke loop is iterating.
     */
    private List<Listener> mListeners;

    protected Location mLastLocation;

    public static void instantiate(Context context){
        // Only the first call creates an instance; later calls, even with another Context, are
        // ignored.
        if (mInstance == null){
            mInstance = Branding.isAmazonAppStore() ?
                    new AmazonLocationHelper(context) :
                    new GoogleLocationHelper(context);
        }
    }

    public static boolean isInstantiated(){
        return mInstance != null;
    }

    public static LocationHelper getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("LocationHelper is not instantiated - call LocationServiceManager.instantiate()");
        }
        return mInstance;
    }

    public LocationHelper(Context context){
        mContext = context;
        mListeners = new CopyOnWriteArrayList<>();
    }

    public abstract void initLocationService(Listener listener);

    public abstract void requestLocationUpdates();

    public abstract void stopLocationUpdates();

    public abstract boolean isLocationAvailable();

    protected abstract void initLastKnownLocation();

    public void addListener(Listener listener){
        if (listener != null){
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener){
        if (listener != null){
            mListeners.remove(listener);
        }
    }

    protected void invokeOnConnected(){
        for(Listener listener : mListeners){
            // isLocationAvailable is evaluated again for each listener, so the subclass's current
            // state decides the flag.
            listener.onConnected(isLocationAvailable());
        }
    }

    protected void invokeOnConnectionFailed(String message){
        for (Listener listener : mListeners){
            listener.onConnectionFailed(message);
        }
    }

    protected void invokeOnLocationChanged(Location location){
        for (Listener listener : mListeners){
            listener.onLocationChanged(location);
        }
    }

    public Location getLastLocation() throws LocationNotFoundException{
        initLastKnownLocationIfNeeded();
        if (mLastLocation == null){
            throw new LocationNotFoundException();
        }
        return mLastLocation;
    }

    private void initLastKnownLocationIfNeeded(){
        // Refreshes when there is no fix or the fix is older than 360,000 ms, one minute beyond
        // the 300,000 ms update interval. For example, a fix stamped 1,000,000 and checked at
        // 1,400,000 is 400,000 ms old and triggers initLastKnownLocation.
        if (mLastLocation == null
                || System.currentTimeMillis() - mLastLocation.getTime() > 6 * 60 * 1000){
            initLastKnownLocation();
        }
    }

    public boolean isLocationServiceEnabled(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Counts as enabled if either the GPS or the network provider is on; the passive provider
        // is not checked.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    }

    public interface Listener{

        public void onConnected(boolean locationAvailable);

        public void onConnectionFailed(String message);

        public void onLocationChanged(Location location);

    }

}
