/*
 * Watches location updates and reacts once the device moves farther from a stored place than that
 * place's radius. The place arrives in the start intent. The service registers with the shared
 * LocationHelper in its constructor and unregisters in onDestroy, each only if the helper already
 * exists. On leaving the area it may show a lock screen when the app is in the foreground, posts a
 * notification with the place's leave message and URL or default values, stops location updates
 * and stops itself.
 */
package com.zaltafen.pmx_client.utils.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.NotificationCreator;
import com.zaltafen.pmx_client.utils.Utils;

public class LocationObserverService extends Service implements LocationHelper.Listener {

    public static final String INTENT_KEY_KIOSK_LOCATION = "intent_key_kiosk_location";

    private Place mPlace;

    /**
     * Registration happens only at construction, so if the helper does not exist yet, this service
     * instance never receives updates.
     */
    public LocationObserverService() {
        if (LocationHelper.isInstantiated()) {
            LocationHelper.getInstance().addListener(this);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null){
            // Each start command replaces the place. Until one arrives, mPlace stays null and
            // location updates are ignored.
            mPlace = intent.getParcelableExtra(INTENT_KEY_KIOSK_LOCATION);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConnected(boolean locationAvailable) {

    }

    @Override
    public void onConnectionFailed(String message) {

    }

    @Override
    public void onLocationChanged(Location location) {
        if(mPlace != null){
            Location placeLocation = new Location("kiosk");
            placeLocation.setLatitude(mPlace.mLatitude);
            placeLocation.setLongitude(mPlace.mLongitude);
            //distance from user's current location to kiosk in meters
            float distance = location.distanceTo(placeLocation);
            // distanceTo returns meters, so the radius is compared as meters. For example, with a
            // radius of 100, a distance of 150 triggers the exit steps, while a distance of
            // exactly 100 does not.
            if (distance > mPlace.mRadius){
                showLockScreenIfNeeded();
                sendLocalPushNotification(mPlace);
                // This stops the shared helper's updates entirely, not just this listener, before
                // the service ends.
                LocationHelper.getInstance().stopLocationUpdates();
                stopSelf();
            }
        }
    }

    private void showLockScreenIfNeeded(){
        if (Utils.isAppInForeground(this)){
            ActivityLauncher.launchLockScreenActivity(this);
        }
    }

    private void sendLocalPushNotification(Place place){
        NotificationCreator.sendInternalBrowserNotification(this, getNotificationMessage(place), getNotificationActionUrl(place));
    }

    private String getNotificationMessage(Place place){
        // Falls back to a string resource when the place's leave message is null or empty.
        return TextUtils.isEmpty(place.mLeaveMessage) ?
                getString(R.string.free_reading_default_leave_message) :
                place.mLeaveMessage;
    }

    private String getNotificationActionUrl(Place place){
        // Uses the same fallback for the URL, read from a branding key instead.
        return TextUtils.isEmpty(place.mLeaveActionUrl) ?
                Branding.getString("free_reading_out_of_range_action_url") :
                place.mLeaveActionUrl;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Uses the same guard as the constructor before touching the helper.
        if (LocationHelper.isInstantiated()) {
            LocationHelper.getInstance().removeListener(this);
        }
    }
}
