/*
 * Tests the screens opened from the kiosk's right menu, each from a fresh kiosk started through
 * the Kiosk helper from AccountTest. The checks look at what the app starts. Robolectric records
 * started intents, and getNextStartedActivity takes the oldest one off that record, so a later
 * null proves nothing else was started. Settings changes are checked both in PreferencesHelper and
 * after the screen is reopened, and branding values are put back in a finally block. drag, chosen
 * and installMailApp stand in for a finger, for the user's pick in a chooser and for an installed
 * mail app.
 */
package com.zaltafen.pmx_client.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.webkit.WebView;

import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.DebugBrandingSettingsActivity;
import com.zaltafen.pmx_client.activities.ImprintActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.ReviewActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.activities.SharingActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.fragments.signing.AccountTest.Kiosk;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.SnappingSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk's other dialogs from the right menu: settings, imprint, sharing, review and the debug
 * branding settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * The store page link that the share texts and the feed's link are expected to carry.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.zaltafen.pmx_client";

    @Test
    public void settingsChangeAndPersist() throws Exception {
        Kiosk kiosk = Kiosk.start();
        SettingsActivity settings = kiosk.open(R.id.right_menu_settings_button, SettingsActivity.class);
        // The starting values are read first, so the flips can be asserted against them and set
        // back at the end.
        boolean wifiOnly = PreferencesHelper.isDownloadOnlyViaWifi();
        int limit = PreferencesHelper.getEditionsCountSeekbarIndex();
        assertEquals(wifiOnly, ((SwitchCompat) settings.findViewById(R.id.wifi_download_switch)).isChecked());
        assertEquals(limit, seekBar(settings).getSelectedItemIndex());

        settings.findViewById(R.id.wifi_download_switch).performClick();
        // Index 1 keeps five editions, as the next assertions require.
        drag(seekBar(settings), 1);
        assertEquals(!wifiOnly, PreferencesHelper.isDownloadOnlyViaWifi());
        assertEquals(5, PreferencesHelper.getAmountOfEditionsToKeep());
        kiosk.close(settings);

        // Reopening shows the values were stored: the switch is flipped, the index is 1 and the
        // progress is 100, that is the index times 100.
        settings = kiosk.open(R.id.right_menu_settings_button, SettingsActivity.class);
        assertEquals(!wifiOnly, ((SwitchCompat) settings.findViewById(R.id.wifi_download_switch)).isChecked());
        assertEquals(1, seekBar(settings).getSelectedItemIndex());
        assertEquals(100, seekBar(settings).getProgress());

        // Flips the switch back and drags to the starting index, so closing leaves the preferences
        // as they were.
        settings.findViewById(R.id.wifi_download_switch).performClick();
        drag(seekBar(settings), limit);
        kiosk.close(settings);
        assertEquals(wifiOnly, PreferencesHelper.isDownloadOnlyViaWifi());
        assertEquals(limit, PreferencesHelper.getEditionsCountSeekbarIndex());
    }

    @Test
    public void imprintAndSharingOpenWhatTheyOffer() throws Exception {
        Kiosk kiosk = Kiosk.start();
        View imprintButton = kiosk.mMain.findViewById(R.id.right_menu_imprint_button);
        // Polls for up to 10 s of wall time, in 50 ms host runs, until the imprint button is
        // visible before it is tapped.
        long end = System.currentTimeMillis() + 10000;
        while (imprintButton.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            kiosk.mHost.run(50);
        }
        ImprintActivity imprint = kiosk.open(R.id.right_menu_imprint_button, ImprintActivity.class);
        // The about link opens the browser on the local server's page, on whatever port the server
        // took.
        Host.click(imprint.getWindow().getDecorView(), "About PMX");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://localhost:" + Host.server().getPort() + "/"));
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("/pages/about.html"));
        kiosk.close(imprint);

        SharingActivity sharing = kiosk.open(R.id.right_menu_sharing_button, SharingActivity.class);
        sharing.findViewById(R.id.sharing_fragment_email_button).performClick();
        // With no app that handles mailto, a toast appears and nothing is started.
        assertEquals("No email account is set up.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        installMailApp();
        sharing.findViewById(R.id.sharing_fragment_email_button).performClick();
        // The chooser wraps a SENDTO intent to an empty mailto address that carries the subject
        // and the text.
        Intent mail = chosen(Intent.ACTION_SENDTO);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Have a look at this", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am reading PMX. Get the app here: " + STORE_URL, mail.getStringExtra(Intent.EXTRA_TEXT));

        sharing.findViewById(R.id.sharing_fragment_share_all_button).performClick();
        Intent text = chosen(Intent.ACTION_SEND);
        assertEquals("text/plain", text.getType());
        assertEquals("I am reading PMX: " + STORE_URL, text.getStringExtra(Intent.EXTRA_TEXT));

        // Gives the app the internet permission and makes the ads identifier service action
        // unbindable before the feed share. The assertion message is the latest toast, which shows
        // why nothing started if that is the case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        sharing.findViewById(R.id.sharing_fragment_facebook_button).performClick();
        Intent facebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(ShadowToast.getTextOfLatestToast(), facebook);
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // The share's arguments travel in a Bundle extra: the action is feed, and the link and
        // description sit in its params.
        Bundle feed = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("feed", feed.getString("action"));
        assertEquals(STORE_URL, feed.getBundle("params").getString("link"));
        assertEquals("I am reading PMX. Get the app here: " + STORE_URL, feed.getBundle("params").getString("description"));

        ListView specialInterests = (ListView) sharing.findViewById(R.id.special_interests_list);
        View about = Host.find(specialInterests, "About PMX");
        // Position 0 and id 0 are passed as the about row's place in the list, after which the web
        // view loads the about page.
        specialInterests.performItemClick(about, 0, 0);
        WebViewActivity web = kiosk.await(WebViewActivity.class);
        WebView webView = (WebView) web.findViewById(R.id.activity_webview_webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/pages/about.html"));
    }

    @Test
    public void reviewAsksOnBrandingsIntervalAndRatesInStoreOrByMail() throws Exception {
        // 8 days is 691,200,000 ms. Moving the last ask back by that much makes the kiosk's start
        // ask for a rating and open the rating screen.
        long eightDays = 8L * 24 * 60 * 60 * 1000;
        PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() - eightDays);
        Kiosk kiosk = Kiosk.start();
        ReviewActivity review = kiosk.await(ReviewActivity.class);
        // Asking stamps the ask time again, here within the last minute.
        assertTrue(PreferencesHelper.getLastReviewAskTime() > System.currentTimeMillis() - 60000);
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(5);
        // Five stars send the user to the store listing, finish the screen and mark the app as
        // rated.
        review.findViewById(R.id.review_button).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zaltafen.pmx_client", store.getDataString());
        assertTrue(review.isFinishing());
        assertTrue(PreferencesHelper.isAppReviewed());
        kiosk.back();

        installMailApp();
        review = kiosk.open(R.id.right_menu_review_button, ReviewActivity.class);
        // The earlier rating shows again when the screen reopens.
        assertEquals(5, (int) ((RatingBar) review.findViewById(R.id.rating_bar)).getRating());
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(2);
        // Two stars open a mail chooser to the feedback address instead of the store.
        review.findViewById(R.id.review_button).performClick();
        Intent mail = chosen(Intent.ACTION_SENDTO);
        assertEquals("mailto", mail.getScheme());
        assertEquals("feedback@localhost", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback on PMX", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        kiosk.back();

        review = kiosk.open(R.id.right_menu_review_button, ReviewActivity.class);
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(0);
        // Zero stars are refused with a toast, and nothing is started.
        review.findViewById(R.id.review_button).performClick();
        assertEquals("Please choose a rating first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        kiosk.back();
    }

    @Test
    public void debugBrandingSettingsChangeABrandingValue() throws Exception {
        // Both values are saved so finally can restore them even when an assertion fails, since
        // Branding is changed through static calls.
        boolean debug = Branding.isDebug();
        boolean voucher = Branding.getBoolean("voucher_enabled");
        Branding.setBoolean("debug_enabled", true);
        try {
            Kiosk kiosk = Kiosk.start();
            assertTrue(voucher);
            SettingsActivity settings = kiosk.open(R.id.right_menu_settings_button, SettingsActivity.class);
            settings.findViewById(R.id.andi).performClick();
            DebugBrandingSettingsActivity debugSettings = kiosk.await(DebugBrandingSettingsActivity.class);
            ListView list = (ListView) debugSettings.findViewById(android.R.id.list);
            // Finds the Voucher preference by its title. contentEquals is used because a
            // preference title is a CharSequence.
            int position = 0;
            while (!"Voucher".contentEquals(((Preference) list.getItemAtPosition(position)).getTitle())) {
                position++;
            }
            // The row view is built from the adapter and clicked with its position and id, which
            // turns voucher_enabled off.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
            assertFalse(Branding.getBoolean("voucher_enabled"));

            debugSettings.onBackPressed();
            // Robolectric does not deliver the debug screen's result, so a canceled result is
            // handed to settings here. A new MainActivity is expected after that.
            shadowOf(settings).receiveResult(new Intent(settings, DebugBrandingSettingsActivity.class), Activity.RESULT_CANCELED, null);
            long end = System.currentTimeMillis() + 20000;
            // Runs the host in 100 ms steps, for at most 20 s, while the top is not a MainActivity
            // or is still the old instance.
            while ((!(kiosk.mHost.top() instanceof MainActivity) || kiosk.mHost.top() == kiosk.mMain) && System.currentTimeMillis() < end) {
                kiosk.mHost.run(100);
            }
            MainActivity restarted = (MainActivity) kiosk.mHost.top();
            assertTrue(restarted != kiosk.mMain);
            // The new kiosk hides the voucher button, in line with the changed branding value.
            assertEquals(View.GONE, restarted.findViewById(R.id.right_menu_voucher_button).getVisibility());
        } finally {
            Branding.setBoolean("voucher_enabled", voucher);
            Branding.setBoolean("debug_enabled", debug);
        }
    }

    private static SnappingSeekBar seekBar(Activity settings) {
        return (SnappingSeekBar) settings.findViewById(R.id.settings_fragment_editions_count_seek_bar);
    }

    /** Drags the seek bar's thumb with a finger to the item and lifts it there. */
    private static void drag(SnappingSeekBar seekBar, int index) {
        // Track width between the paddings, onto which progress maps linearly. For example, with
        // left padding 10, width 300 and max 300, index 1 gives x = 10 + 300*1*100/300 = 110.
        int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        assertTrue(width > 0);
        float from = seekBar.getPaddingLeft() + width * seekBar.getProgress() / (float) seekBar.getMax();
        float to = seekBar.getPaddingLeft() + width * index * 100 / (float) seekBar.getMax();
        float y = seekBar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The finger goes down at the thumb's current place, moves halfway, moves to the target
        // and lifts there, 20 ms apart.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, to, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The intent the user picks from the chooser the app started last. */
    private static Intent chosen(String action) {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The latest toast is the failure message, so a run where nothing started shows the app's
        // reason.
        assertNotNull(ShadowToast.getTextOfLatestToast(), chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent offered to the user rides in the chooser's EXTRA_INTENT.
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Installs a mail app on the device, which sends and writes to mailto: addresses. */
    private static void installMailApp() throws Exception {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(mail);
        // Both filters carry CATEGORY_DEFAULT, which implicit activity starts need in order to
        // match. SEND accepts any type, and SENDTO only the mailto scheme.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        packageManager.addIntentFilterForActivity(mail, send);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(mail, sendTo);
    }
}
