/*
 * Drives the kiosk's account features through the real screens under Robolectric. Each test starts
 * the app with Kiosk.start. It opens dialog activities from the right menu with Kiosk.open or
 * Kiosk.await, fills fields with type and taps buttons. It returns to the kiosk with Kiosk.back or
 * Kiosk.close, then checks toasts, menu labels and the account that account() fetches from the
 * test server for the stored auth token. Kiosk records every dialog activity it awaited and
 * whether MainActivity is paused. The kiosk therefore stays paused, and those dialogs stay alive,
 * until back runs. logins() counts sign-in requests in the server's log, so a test can show that a
 * step sent none.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.LoginActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.RegisterActivity;
import com.zaltafen.pmx_client.activities.SubscriptionActivity;
import com.zaltafen.pmx_client.activities.VoucherActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.views.IconButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.zaltafen.pmx_client.Host.click;
import static com.zaltafen.pmx_client.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account from the kiosk's right menu: registration, sign-in and sign-out, vouchers and the
 * user's subscriptions, with the API replacement answering.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The password every successful registration and sign-in here uses, Kiosk.register included,
     * so a user registered by either path can sign in with it later.
     */
    private static final String PASSWORD = "secret123";

    @Test
    public void registerSignOutAndSignInAgain() throws Exception {
        // A fresh start has no signed-in user, so the signing button must still offer sign-in.
        Kiosk kiosk = Kiosk.start();
        assertEquals("Login / Register", kiosk.menuText(R.id.right_menu_signing_button));
        // The address carries System.nanoTime(), so each run registers a user the server has not
        // seen.
        String email = newEmail();

        LoginActivity login = kiosk.open(R.id.right_menu_signing_button, LoginActivity.class);
        login.findViewById(R.id.login_fragment_register_button).performClick();
        RegisterActivity register = kiosk.await(RegisterActivity.class);
        type(register, R.id.signing_input_email, email);
        type(register, R.id.signing_input_password, PASSWORD);
        // The confirmation differs from PASSWORD by one character, so validation must reject it
        // and keep the dialog open.
        type(register, R.id.signing_input_password_confirm, "secret124");
        register.findViewById(R.id.register_fragment_register_button).performClick();
        // Lets the main looper run so the field's error is set before it is read.
        kiosk.mHost.run(300);
        assertEquals("The passwords do not match.", error(register, R.id.signing_input_password_confirm));
        assertFalse(register.isFinishing());

        type(register, R.id.signing_input_password_confirm, PASSWORD);
        register.findViewById(R.id.register_fragment_register_button).performClick();
        // Both LoginActivity and RegisterActivity were recorded by await, so back waits for both
        // to leave, destroys them and resumes the kiosk.
        kiosk.back();
        assertEquals("Registered.", ShadowToast.getTextOfLatestToast());
        assertEquals("Logout", kiosk.menuText(R.id.right_menu_signing_button));
        // Reads the server's own record for the token the app now stores, so the registration is
        // checked beyond the UI.
        JsonObject registered = account();
        assertFalse(registered.get("anonymous").getAsBoolean());
        assertEquals(email, registered.get("email").getAsString());

        kiosk.signOut();
        assertEquals("Login / Register", kiosk.menuText(R.id.right_menu_signing_button));
        JsonObject anonymous = account();
        assertTrue(anonymous.get("anonymous").getAsBoolean());
        // Signing out gives the app a new anonymous token, which must differ from the registered
        // user's token.
        assertNotEquals(registered.get("auth_token").getAsString(), anonymous.get("auth_token").getAsString());

        login = kiosk.open(R.id.right_menu_signing_button, LoginActivity.class);
        // The login dialog is prefilled with the last email, which is why only the password is
        // typed here.
        assertEquals(email, text(login, R.id.signing_input_email));
        type(login, R.id.signing_input_password, "wrong-password");
        login.findViewById(R.id.login_fragment_login_button).performClick();
        kiosk.awaitToast("Invalid email or password");
        assertFalse(login.isFinishing());

        // Baseline count of login POSTs; the empty-email attempt below must leave it unchanged,
        // which shows validation stops the request.
        int logins = logins();
        type(login, R.id.signing_input_email, "");
        type(login, R.id.signing_input_password, PASSWORD);
        login.findViewById(R.id.login_fragment_login_button).performClick();
        kiosk.mHost.run(300);
        assertEquals("This field must not be empty.", error(login, R.id.signing_input_email));
        assertFalse(login.isFinishing());
        assertEquals(logins, logins());

        type(login, R.id.signing_input_email, email);
        login.findViewById(R.id.login_fragment_login_button).performClick();
        kiosk.back();
        assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());
        assertEquals("Logout", kiosk.menuText(R.id.right_menu_signing_button));
        // Signing in again brings back the exact token the registration produced.
        assertEquals(registered.get("auth_token").getAsString(), account().get("auth_token").getAsString());

        // Leaves the app signed out, the state the test started from.
        kiosk.signOut();
    }

    @Test
    public void vouchersUnlockEditionsAndSubscriptionsListTheUsers() throws Exception {
        Kiosk kiosk = Kiosk.start();
        kiosk.register(newEmail());
        // Gives the profile update that follows registration time to finish before the topics list
        // is checked.
        kiosk.mHost.run(1000);
        View topics = kiosk.mMain.findViewById(R.id.topics_fragment_list_view);
        assertTrue("the profile update after the registration left the topics", topics != null && topics.isShown());
        kiosk.mMain.findViewById(R.id.kiosk_toolbar_left_menu_icon).performClick();
        kiosk.mHost.run(500);
        kiosk.mMain.findViewById(R.id.left_menu_all_editions).performClick();
        // Polls in 100 ms steps, at most 300 times, until editions 103 and 106 are stored.
        // hasCover turns getCover's CoverNotFoundException into false, so a missing edition means
        // keep waiting.
        for (int i = 0; i < 300 && !(hasCover(103) && hasCover(106)); i++) {
            kiosk.mHost.run(100);
        }
        // Neither edition has a PDF URL yet, so the isPdfSharable checks after the voucher show
        // what it unlocked.
        assertNull(DatabaseHelper.getCover(103).mPdfUrl);
        assertNull(DatabaseHelper.getCover(106).mPdfUrl);

        VoucherActivity voucher = kiosk.open(R.id.right_menu_voucher_button, VoucherActivity.class);
        // An unknown code must raise a toast and leave the voucher dialog open.
        type(voucher, R.id.voucher_fragment_edit_text, "PMX-NOPE");
        voucher.findViewById(R.id.voucher_fragment_send_button).performClick();
        kiosk.awaitToast("Voucher PMX-NOPE is not valid.");
        assertFalse(voucher.isFinishing());

        type(voucher, R.id.voucher_fragment_edit_text, "PMX-CULTURE-ALL");
        voucher.findViewById(R.id.voucher_fragment_send_button).performClick();
        kiosk.back();
        assertEquals("Voucher PMX-CULTURE-ALL redeemed.", ShadowToast.getTextOfLatestToast());
        // A 10 s wall-clock deadline. The loop ends as soon as edition 106 is sharable, and if
        // time runs out first the asserts below fail instead.
        long end = System.currentTimeMillis() + 10000;
        while (!DatabaseHelper.getCover(106).isPdfSharable() && System.currentTimeMillis() < end) {
            kiosk.mHost.run(50);
        }
        assertTrue(DatabaseHelper.getCover(103).isPdfSharable());
        assertTrue(DatabaseHelper.getCover(106).isPdfSharable());
        // The server's account lists exactly the two unlocked editions, in this order.
        assertEquals("[103,106]", account().get("purchased_edition_ids").toString());

        voucher = kiosk.open(R.id.right_menu_voucher_button, VoucherActivity.class);
        type(voucher, R.id.voucher_fragment_edit_text, "PMX-MONTH-FREE");
        voucher.findViewById(R.id.voucher_fragment_send_button).performClick();
        kiosk.back();
        end = System.currentTimeMillis() + 10000;
        // Waits until the subscription from PMX-MONTH-FREE is stored locally before the server's
        // copy is read.
        while (DatabaseHelper.getUserSubscriptions().isEmpty() && System.currentTimeMillis() < end) {
            kiosk.mHost.run(50);
        }
        // Takes the first entry of other_subscriptions, the one this voucher added to a newly
        // registered user.
        JsonObject subscription = account().getAsJsonObject("_embedded").getAsJsonArray("other_subscriptions")
                .get(0).getAsJsonObject();
        // The server's "to" value is parsed as UTC and reformatted as dd.MM.yyyy. The second
        // formatter has no zone set, so it uses the JVM default, giving the same day text the
        // subscriptions screen is checked for.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String validUntil = "Valid until " + new SimpleDateFormat("dd.MM.yyyy", Locale.US)
                .format(iso.parse(subscription.get("to").getAsString()));

        SubscriptionActivity subscriptions = kiosk.open(R.id.right_menu_subscription_button, SubscriptionActivity.class);
        List<String> texts = kiosk.awaitText(subscriptions, "All issues, 1 month");
        // lastIndexOf finds the row title. Its validity text and status are expected in the next
        // two places of the list Host.texts returns, and row > 0 requires at least one text before
        // the title.
        int row = texts.lastIndexOf("All issues, 1 month");
        assertTrue(texts.toString(), row > 0);
        assertEquals(validUntil, texts.get(row + 1));
        assertEquals("Valid", texts.get(row + 2));
        assertFalse(texts.contains("No active subscriptions"));
        // close taps the header's close icon, then back destroys the dialog and resumes the kiosk.
        kiosk.close(subscriptions);

        kiosk.signOut();
        subscriptions = kiosk.open(R.id.right_menu_subscription_button, SubscriptionActivity.class);
        // After sign-out the list must show the empty text and must not show the earlier
        // subscription's end date.
        texts = kiosk.awaitText(subscriptions, "No active subscriptions");
        assertFalse(texts.toString(), texts.contains(validUntil));
        kiosk.close(subscriptions);
    }

    @Test
    public void brandingChoosesTheWayToSignIn() throws Exception {
        // Saves both branding flags so the finally block restores them whatever the test's
        // outcome.
        boolean external = Branding.getBoolean("external_registration_enabled");
        boolean registration = Branding.getBoolean("registration_enabled");
        // With external registration on and in-app registration off, a WebViewActivity comes over
        // the kiosk after start.
        Branding.setBoolean("external_registration_enabled", true);
        Branding.setBoolean("registration_enabled", false);
        try {
            Kiosk kiosk = Kiosk.start();
            WebViewActivity web = kiosk.await(WebViewActivity.class);
            String url = shadowOf((WebView) web.findViewById(R.id.activity_webview_webview)).getLastLoadedUrl();
            // Only the shape of the URL is checked: the branded endpoint with a voucher parameter
            // first and a deviceHash parameter after it. Neither value is checked.
            assertTrue(url, url.startsWith(Branding.getString("external_registration_endpoint") + "?voucher="));
            assertTrue(url, url.contains("&deviceHash="));
            // The close control is found by the text of its icon glyph string.
            click(web.getWindow().getDecorView(), web.getString(R.string.icon_close_circle));
            kiosk.back();

            LoginActivity login = kiosk.open(R.id.right_menu_signing_button, LoginActivity.class);
            // The in-app register button is hidden while sign-in stays available.
            assertEquals(View.GONE, login.findViewById(R.id.login_fragment_register_button).getVisibility());
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_fragment_login_button).getVisibility());
            kiosk.close(login);
        } finally {
            Branding.setBoolean("external_registration_enabled", external);
            Branding.setBoolean("registration_enabled", registration);
        }
    }

    private static String newEmail() {
        return "reader" + System.nanoTime() + "@pmx.test";
    }

    private static boolean hasCover(long editionId) {
        try {
            // getCover throws for an edition not stored yet rather than returning null.
            return DatabaseHelper.getCover(editionId) != null;
        } catch (CoverNotFoundException e) {
            return false;
        }
    }

    /** The sign-in requests the API replacement has received. */
    private static int logins() throws IOException {
        // In the logged request lines a space follows the path, so the space keeps longer paths
        // from matching this prefix.
        return Host.countOf(Host.server().requests(), "POST /pmx.com/api/v1/account/login ");
    }

    /** The account the API replacement holds for the app's auth token. */
    public static JsonObject account() throws IOException {
        // The endpoint is the server's base URL with "account" appended. The request carries the
        // app's current token, so it answers for whoever the app is signed in as, anonymous or
        // not.
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().getBaseUrl() + "account").openConnection();
        connection.setRequestProperty("Authorization", "Token " + PreferencesHelper.getAuthToken());
        // getInputStream throws IOException on an error status, so a rejected token fails the
        // calling test.
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            // Throws IllegalStateException if the body is not a JSON object.
            return json.getAsJsonObject();
        } finally {
            // Runs after the reader is closed by try-with-resources, whether the parse succeeded
            // or not.
            connection.disconnect();
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        // Works for any TextView, an EditText included.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null when the field shows no error, so assertEquals with an expected message fails
        // instead of throwing.
        return error == null ? null : error.toString();
    }

    /**
     * The kiosk from the launcher, worked as a user works it. As on a device, the kiosk pauses while a
     * dialog activity is over it and resumes when the dialog is gone, and a closed dialog is destroyed.
     */
    public static final class Kiosk {

        /**
         * Drives the app's looper and answers which activity is on top.
         */
        public final Host mHost;
        public final MainActivity mMain;
        /**
         * Every dialog activity await returned since the last back; back destroys them all and
         * empties the list.
         */
        private final List<Activity> mDialogs = new ArrayList<>();
        /**
         * Set by the first await and cleared by back, so open(Login) followed by await(Register)
         * pauses MainActivity only once.
         */
        private boolean mIsPaused;

        private Kiosk(Host host, MainActivity main) {
            mHost = host;
            mMain = main;
        }

        /** Starts the app from the launcher and closes the help shown on the first start. */
        public static Kiosk start() throws IOException {
            // Waits up to 30 s for MainActivity; the first-start help is looked up only after that
            // and destroyed right after its button is tapped.
            Host host = new Host();
            host.launch();
            Kiosk kiosk = new Kiosk(host, host.runUntilOpen(MainActivity.class, 30000));
            HelpKioskActivity help = host.opened(HelpKioskActivity.class);
            if (help != null) {
                click(help.getWindow().getDecorView(), "Got it");
                Host.destroy(help);
            }
            return kiosk;
        }

        /** Opens the right menu and taps the button, which opens the dialog activity of the given type. */
        public <T extends Activity> T open(int buttonId, Class<T> type) {
            // Opens the right menu first. The button must then be visible, so a menu entry hidden
            // by branding or state fails here.
            mMain.findViewById(R.id.kiosk_toolbar_right_menu_icon).performClick();
            View button = mMain.findViewById(buttonId);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            return await(type);
        }

        /** Idles until a dialog activity of the type is on screen over the kiosk. */
        public <T extends Activity> T await(Class<T> type) {
            // On a device the kiosk pauses under a dialog activity; the host does not do this, so
            // await calls onPause itself.
            if (!mIsPaused) {
                instrumentation().callActivityOnPause(mMain);
                mIsPaused = true;
            }
            // Polls the top activity every 50 ms for at most 10 s, and the assert reports what was
            // on top instead.
            long end = System.currentTimeMillis() + 10000;
            while (!type.isInstance(mHost.top()) && System.currentTimeMillis() < end) {
                mHost.run(50);
            }
            assertTrue("on screen: " + mHost.top(), type.isInstance(mHost.top()));
            // Recorded so back can destroy it; the host leaves closed activities alive.
            mDialogs.add(mHost.top());
            return type.cast(mHost.top());
        }

        /** Idles until the activity shows the text; returns what it shows. */
        public List<String> awaitText(Activity activity, String text) {
            long end = System.currentTimeMillis() + 10000;
            // Re-reads all texts on each poll, so text that arrives by a network answer is seen
            // once it is bound.
            while (!Host.texts(activity).contains(text) && System.currentTimeMillis() < end) {
                mHost.run(50);
            }
            List<String> texts = Host.texts(activity);
            assertTrue(texts.toString(), texts.contains(text));
            return texts;
        }

        public void awaitToast(String text) {
            long end = System.currentTimeMillis() + 10000;
            // Compares only the latest toast. If an earlier step already showed this text, the
            // wait returns at once.
            while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
                mHost.run(50);
            }
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }

        /** Taps the dialog's close icon and returns to the kiosk. */
        public void close(Activity dialog) {
            // Taps the dialog header's close icon; back then does the waiting and clean-up.
            dialog.findViewById(R.id.dialog_header_close_icon).performClick();
            back();
        }

        /** Idles until the dialogs are gone and the kiosk is on screen again, which then resumes. */
        public void back() {
            long end = System.currentTimeMillis() + 10000;
            // Waits for every dialog to leave, not just the last one, since one tap can close a
            // stack such as Login over Register.
            while (mHost.top() != mMain && System.currentTimeMillis() < end) {
                mHost.run(50);
            }
            assertEquals(mMain, mHost.top());
            // Destroys the dialogs only after MainActivity is on top, then resumes it and runs 300
            // ms so work posted on resume, such as the menu labels, is done before callers check
            // it.
            for (Activity dialog : mDialogs) {
                Host.destroy(dialog);
            }
            mDialogs.clear();
            instrumentation().callActivityOnResume(mMain);
            mIsPaused = false;
            mHost.run(300);
        }

        public String menuText(int buttonId) {
            // The menu buttons are IconButtons, whose label is read through getButtonText rather
            // than a TextView.
            return ((IconButton) mMain.findViewById(buttonId)).getButtonText();
        }

        /** Registers a new user through the sign-in dialog. */
        public void register(String email) {
            // Same steps as the first test with matching passwords. back destroys both dialogs,
            // and the stored login state must then be set.
            LoginActivity login = open(R.id.right_menu_signing_button, LoginActivity.class);
            login.findViewById(R.id.login_fragment_register_button).performClick();
            RegisterActivity register = await(RegisterActivity.class);
            type(register, R.id.signing_input_email, email);
            type(register, R.id.signing_input_password, PASSWORD);
            type(register, R.id.signing_input_password_confirm, PASSWORD);
            register.findViewById(R.id.register_fragment_register_button).performClick();
            back();
            assertTrue(PreferencesHelper.isUserLoggedIn());
        }

        /** Taps the signed-in user's menu button and confirms the logout dialog. */
        public void signOut() {
            // While signed in the same button opens a confirmation Dialog rather than an activity,
            // so it is found through ShadowDialog and leaves mDialogs and the pause state
            // untouched.
            mMain.findViewById(R.id.right_menu_signing_button).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Checks the warning text before confirming, so a different dialog is not confirmed by
            // accident.
            assertNotNull(find(dialog.getWindow().getDecorView(), "The editions of your account will be deleted from this device."));
            click(dialog.getWindow().getDecorView(), "OK");
            // One 10 s deadline covers both waits below: first the stored login flag clearing,
            // then the progress dialog going away.
            long end = System.currentTimeMillis() + 10000;
            while (PreferencesHelper.isUserLoggedIn() && System.currentTimeMillis() < end) {
                mHost.run(50);
            }
            assertFalse(PreferencesHelper.isUserLoggedIn());
            while (ProgressDialogHelper.isShowing() && System.currentTimeMillis() < end) {
                mHost.run(50);
            }
            assertFalse(ProgressDialogHelper.isShowing());
        }

        private static Instrumentation instrumentation() {
            // The instrumentation that sends the pause and resume calls to MainActivity.
            return InstrumentationRegistry.getInstrumentation();
        }
    }
}
