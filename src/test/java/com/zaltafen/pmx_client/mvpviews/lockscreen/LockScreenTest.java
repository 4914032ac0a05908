/*
 * Tests the lock screen that takes the kiosk's place once free reading time is used up. Each test
 * enables free reading in Branding, and the second also enables GPS. It opens the kiosk once with
 * 30 minutes left, sets the time left to zero and launches again. deviceLocation prepares the
 * location service the app's LocationHelper reads, and at builds the fixes fed to it through
 * ShadowLocationManager. waitForRequest watches the test server's request log for places checks
 * made after a given count. restoreBranding switches both flags off after each test.
 */
package com.zaltafen.pmx_client.mvpviews.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.mvpviews.lockscreeninfo.LockScreenFAQActivity;
import com.zaltafen.pmx_client.mvpviews.lockscreeninfo.LockScreenMapActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.pmx_client.utils.location.LocationObserverService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.zaltafen.pmx_client.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Free reading at places: once the free reading time is over, the kiosk opens only where the API's
 * places check finds the device at a place; elsewhere the lock screen shows, with its FAQ and map.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * Method and path of the places check; the tests append the status they expect, "200" where
     * the device is at a place and "404" where it is not.
     */
    private static final String PLACES_CHECK = "GET /pmx.com/api/v1/places/check ";

    @After
    public void restoreBranding() {
        // Sets both flags to false rather than to their earlier values.
        Branding.setBoolean("free_reading_enabled", false);
        Branding.setBoolean("gps_enabled", false);
    }

    @Test
    public void lockScreenShowsWithoutLocationOnceFreeReadingIsOver() throws Exception {
        Branding.setBoolean("free_reading_enabled", true);
        // With 30 minutes left the first open must reach the kiosk, so the lock screen below comes
        // only from the time running out.
        PreferencesHelper.setFreeReadingMillisLeft(30 * 60 * 1000);
        Host host = new Host();
        // GPS off: without any location the lock screen must show.
        deviceLocation(host, false);
        host.openKiosk();

        // the reader's free reading timer ran out; the user opens the app again
        PreferencesHelper.setFreeReadingMillisLeft(0);
        host.launch();
        LockScreenActivity lock = host.runUntil(LockScreenActivity.class, 15000);
        assertTrue(Host.texts(lock).contains(lock.getString(R.string.free_reading_default_leave_message)));
        // flurryEvents gathers the messages the lock screen logged under the analytics tag.
        assertTrue(flurryEvents().contains("free_reading_show_lockscreen"));

        // Back must send the user to the home screen by a CATEGORY_HOME intent and leave the lock
        // screen alive under it.
        lock.onBackPressed();
        Intent back = shadowOf(host.app()).getNextStartedActivity();
        assertTrue("back goes home", back.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(lock.isFinishing());

        click(lock, "FAQ");
        Activity faq = host.runUntil(LockScreenFAQActivity.class, 5000);
        assertTrue(Host.texts(faq).get(0).contains("Why is the kiosk locked?"));
        // Only the FAQ finishes; the lock screen stays below it for the map step.
        faq.finish();

        click(lock, "Map");
        LockScreenMapActivity map = host.runUntil(LockScreenMapActivity.class, 5000);
        host.run(1000);
        // The map's toString is expected to list its markers by title, so both places must be on
        // the map.
        String markers = mapOf(host, (MapView) map.findViewById(R.id.fragment_lockscreen_map_view));
        assertTrue(markers, markers.contains("Marker[PMX Cafe at the harbour") && markers.contains("Marker[Airport lounge"));
    }

    @Test
    public void placesCheckLetsTheKioskThroughOnlyAtAPlace() throws Exception {
        Branding.setBoolean("free_reading_enabled", true);
        Branding.setBoolean("gps_enabled", true);
        PreferencesHelper.setFreeReadingMillisLeft(30 * 60 * 1000);
        Host host = new Host();
        ShadowLocationManager device = deviceLocation(host, true);
        // Fix delivered before the kiosk opens, so the places check can use it.
        device.simulateLocation(at(53.5433, 9.9660)); // at the PMX Cafe
        host.openKiosk();

        PreferencesHelper.setFreeReadingMillisLeft(0);
        // Baseline request count; only places checks after this launch are waited for.
        int served = Host.server().requests().size();
        host.launch();
        waitForRequest(host, served, PLACES_CHECK + "200", 15000);
        host.runUntil(() -> host.top() instanceof MainActivity, 5000);

        // Moving away while the kiosk is open must bring up the lock screen without a new launch.
        device.simulateLocation(at(53.5550, 9.9900)); // away from both places
        LockScreenActivity lock = host.runUntil(LockScreenActivity.class, 5000);
        Service observer = host.service(new Intent(host.app(), LocationObserverService.class));
        assertTrue("the observer stops once the kiosk left the place", shadowOf(observer).isStoppedBySelf());
        observer.onDestroy(); // as the system does with a service that stopped itself (the host does not)
        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted, the one telling the user they left the place.
        Notification left = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("You left the PMX Cafe. Free reading ends here.", left.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its content intent opens the about page. For a base URL ending in /pmx.com/api/v1/ the
        // expected page is /pmx.com/pages/about.html.
        left.contentIntent.send();
        WebView page = (WebView) host.runUntil(WebViewActivity.class, 5000).findViewById(R.id.activity_webview_webview);
        assertEquals(Host.server().getBaseUrl().replace("api/v1/", "pages/about.html"), shadowOf(page).getLastLoadedUrl());
        host.top().finish();

        served = Host.server().requests().size();
        // Retrying while still away must get a 404 and a toast, with the lock screen left open.
        click(lock, lock.getString(R.string.retry));
        waitForRequest(host, served, PLACES_CHECK + "404", 5000);
        host.runUntil(() -> lock.getString(R.string.free_reading_authorization_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(lock.isFinishing());

        device.simulateLocation(at(53.6304, 9.9882)); // at the airport lounge
        // Gives the new fix time to reach the app before the retry.
        host.run(500);
        served = Host.server().requests().size();
        click(lock, lock.getString(R.string.retry));
        waitForRequest(host, served, PLACES_CHECK + "200", 5000);
        // A 200 answer must finish the lock screen and put the kiosk back on top.
        host.runUntil(() -> lock.isFinishing() && host.top() instanceof MainActivity, 5000);
    }

    /**
     * The device's location service as the app sees it: the LocationManager of the context the app's
     * LocationHelper was made with (a singleton: in a JVM that ran other tests first, an earlier
     * Application's), with fine location granted and GPS on or off.
     */
    private static ShadowLocationManager deviceLocation(Host host, boolean isOn) {
        // LocationHelper is a singleton that keeps its own context, so the service the app reads
        // belongs to that context, read here through its private field.
        Context context = ReflectionHelpers.getField(LocationHelper.getInstance(), "mContext");
        shadowOf(host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted to both the current Application and the helper's, since in a
        // shared JVM the two can differ.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, isOn);
        // Network provider off, so only the GPS fixes from simulateLocation reach the app.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return locationManager;
    }

    private static Location at(double latitude, double longitude) {
        // A GPS fix with 10 m accuracy, stamped with the current wall-clock and elapsed-realtime
        // time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String mapOf(Host host, MapView mapView) {
        final List<GoogleMap> maps = new ArrayList<>();
        // The map is handed over asynchronously, so the callback only fills the list once the
        // looper runs.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                maps.add(googleMap);
            }
        });
        host.run(200);
        // Throws IndexOutOfBoundsException if the map was not ready within the 200 ms above.
        return maps.get(0).toString();
    }

    /** Idles until the API replacement has served a request that starts so, after the first ones given. */
    private static void waitForRequest(Host host, int after, String request, long millis) throws Exception {
        // Polls every 100 ms until a matching request appears among those after the first after
        // entries, or millis pass; the assert then reports which request was missing.
        long end = System.currentTimeMillis() + millis;
        while (Host.countOf(Host.requestsSince(after), request) == 0 && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertTrue("the API replacement got " + request, Host.countOf(Host.requestsSince(after), request) > 0);
    }

    private static String flurryEvents() {
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            // Messages are joined with newlines, so a contains check can also match text that
            // spans two events.
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }
}
