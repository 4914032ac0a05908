/*
 * Drives the app under Robolectric as a user would, from launch through the kiosk to a paid
 * edition's payment page, and checks both the screens and the requests the API server logged. Each
 * test builds a new Host in setUp and records how many requests the server had already served, so
 * requestsSince(mServed) and assertNoRequest see only this test's traffic. The user steps
 * (openKiosk, openEdition, restore, click) advance the main looper with mHost.run after each
 * action. waitFor polls a condition in 100 ms looper slices until it holds or its time runs out.
 * tearDown resets the billing services, Branding flags and payment preferences the tests change,
 * so a later test starts on the Google store route with nothing owned.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AbsListView;

import com.amazon.device.iap.FakeAmazonAppstore;
import com.android.vending.billing.FakeBillingService;
import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SubscriptionActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;


import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying the paid editions of the Culture topic (106, PMX Culture Winter, 1.99 EUR, one preview page; 103,
 * PMX Culture Premium) from the start: through the Google Play and Amazon store stand-ins, via SMS and
 * PayPal, and restoring the store's purchases.
 * <p>
 * Robolectric keeps the app's static state between the test methods of this class (PreferencesHelper's
 * preferences, the database, the ETag cache, the event bus), so every test starts as a new anonymous user
 * (empty auth token) and ends by closing the app's activities; the tests that unlock an edition run after
 * those that need it locked (names in order) and unlock different editions: restore 103, Amazon 106.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /**
     * Adapter item id of the Culture row; clickItem matches it against getItemIdAtPosition, not
     * against the row's position.
     */
    private static final long CULTURE_TOPIC = 3;
    private static final long WINTER = 106;
    private static final long PREMIUM = 103;
    /**
     * Product ids the store services report as owned; the same ids go to
     * Host.server().acceptReceipt together with the receipt the server should take.
     */
    private static final String GOOGLE_PREMIUM = "com.zaltafen.pmx.edition.103";
    private static final String AMAZON_WINTER = "pmx.edition.106";
    /**
     * Label of the payment page's store button; its text is how the page is found and how the
     * tests tell that an edition is still locked.
     */
    private static final String STORE_BUY_BUTTON = "Buy edition (0,99 €)";

    /**
     * Size of the server's request log when the test began; every request check reads only lines
     * logged after this index.
     */
    private int mServed;
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        PreferencesHelper.setAuthToken("");
        mHost = new Host();
        mServed = Host.server().requests().size();
    }

    @After
    public void tearDown() {
        // Walks open() from its last entry back to its first, destroying the activities in the
        // reverse of the order the list holds them.
        List<Activity> open = mHost.open();
        for (int i = open.size() - 1; i >= 0; i--) {
            Host.destroy(open.get(i));
        }
        // Undoes every per-test change: owned items in both store services, the store and route
        // flags, and the chosen payment method.
        FakeBillingService.reset();
        FakeAmazonAppstore.reset();
        Branding.setString("app_store", "google");
        Branding.setBoolean("vodafone_sms_payment_enabled", false);
        Branding.setBoolean("paypal_enabled", false);
        PreferencesHelper.setPaymentMethod(PreferencesHelper.PAYMENT_METHOD_STORE);
        PreferencesHelper.setPaymentMethodChosen(false);
        PreferencesHelper.setAuthToken("");
    }

    @Test
    public void googlePlayRefusesUnpaidPurchasesAndRestoreFindsNothing() throws Exception {
        // With nothing owned in FakeBillingService the store refuses the buy, the page keeps its
        // store button and no purchase is posted to the server.
        ReaderContainerActivity reader = openPaidEdition();

        click(reader, "Buy");
        click(reader, STORE_BUY_BUTTON);
        mHost.run(500);
        assertEquals("The purchase failed: Google Play response code 6", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(reader).contains(STORE_BUY_BUTTON));
        assertNoRequest("/account/google_purchases");

        // Back to the kiosk, then the reader is destroyed so only MainActivity is left for the
        // restore menu.
        reader.findViewById(R.id.reader_fragment_pulldown_back_button).performClick();
        MainActivity main = mHost.runUntil(MainActivity.class, 5000);
        Host.destroy(reader);
        restore(main);
        assertEquals("There is nothing to restore.", ShadowToast.getTextOfLatestToast());
        assertNoRequest("/account/google_restorations");

        click(main, "Subscription");
        Activity subscriptions = mHost.runUntil(SubscriptionActivity.class, 5000);
        waitFor(5000, shows(subscriptions, "All issues, 1 month | 4,99 €"));
        click(subscriptions, "All issues, 1 month | 4,99 €");
        assertEquals("The purchase failed: Google Play response code 6", ShadowToast.getTextOfLatestToast());
        assertNoRequest("/account/google_subscriptions");
    }

    @Test
    public void restoreSendsTheStoreReceiptsAndOnlyAnAcceptedOneUnlocksTheEdition() throws Exception {
        // Marks the 103 product as owned with this purchase JSON; its orderId GPA.103-1 is the
        // receipt acceptReceipt names further down.
        FakeBillingService.setPurchased("inapp", GOOGLE_PREMIUM, "{\"orderId\":\"GPA.103-1\",\"packageName\":"
                + "\"com.zaltafen.pmx_client\",\"productId\":\"" + GOOGLE_PREMIUM + "\",\"purchaseTime\":1765400000000,"
                + "\"purchaseState\":0,\"purchaseToken\":\"token-103-1\"}");
        MainActivity main = openKiosk();

        // First restore: the server has not taken the receipt yet, so it answers 422 and the app
        // shows a failure toast.
        restore(main);
        waitFor(5000, requested("POST /pmx.com/api/v1/account/google_restorations 422"));
        waitFor(5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Restoring purchases failed"));

        // Once the server takes this receipt, the same restore is answered 200 and the app reports
        // success.
        Host.server().acceptReceipt(GOOGLE_PREMIUM, "GPA.103-1");
        restore(main);
        waitFor(5000, requested("POST /pmx.com/api/v1/account/google_restorations 200"));
        waitFor(5000, () -> "Purchases restored.".equals(ShadowToast.getTextOfLatestToast()));

        ReaderContainerActivity reader = openEdition(main, PREMIUM);
        waitFor(10000, shows(reader, "Page 1"));
        // call() checks once without waiting, since page 1 is already showing and the download had
        // to come first.
        assertTrue(requested("GET /pmx.com/api/v1/editions/103/db/full-").call());
        assertFalse(Host.texts(reader).contains("Buy"));
        // Both must hold: no text reads Buy, and no view anywhere in the window carries the store
        // button's label.
        assertNull(Host.find(reader.getWindow().getDecorView(), STORE_BUY_BUTTON));
    }

    @Test
    public void storePurchaseGoesThroughAtAmazonOnlyWhenMadeInTheStore() throws Exception {
        // an Amazon brand: the app, already started, picks its store from Branding again
        Branding.setString("app_store", "amazon");
        // Called after setString so the re-read sees amazon; tearDown sets google back but does
        // not call this again.
        InAppBillingHelper.initInAppBillingHelper();
        ReaderContainerActivity reader = openPaidEdition();

        // First try: FakeAmazonAppstore owns nothing, so no purchase reaches the server and the
        // button stays.
        click(reader, "Buy");
        click(reader, STORE_BUY_BUTTON);
        mHost.run(1000);
        assertNoRequest("/account/amazon_purchases");
        assertTrue(Host.texts(reader).contains(STORE_BUY_BUTTON));

        // Second try: the product is owned and its receipt, local-receipt- followed by the product
        // id, is accepted, so the purchase is posted (201), the full database fetched and the buy
        // text removed.
        FakeAmazonAppstore.setPurchased(AMAZON_WINTER);
        Host.server().acceptReceipt(AMAZON_WINTER, "local-receipt-" + AMAZON_WINTER);
        click(reader, STORE_BUY_BUTTON);
        waitFor(5000, requested("POST /pmx.com/api/v1/account/amazon_purchases 201"));
        waitFor(5000, requested("GET /pmx.com/api/v1/editions/106/db/full-"));
        waitFor(5000, () -> "Thank you for your purchase.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Host.texts(mHost.top()).contains("Buy");
            }
        });
        assertNull(Host.find(reader.getWindow().getDecorView(), STORE_BUY_BUTTON));
    }

    @Test
    public void payPalAndSmsRoutesEndUnpaid() throws Exception {
        // With both routes enabled the store button opens a choice dialog instead of buying at
        // once; its positive button is the PayPal choice.
        Branding.setBoolean("paypal_enabled", true);
        Branding.setBoolean("vodafone_sms_payment_enabled", true);
        ReaderContainerActivity reader = openPaidEdition();
        click(reader, "Buy");

        click(reader, STORE_BUY_BUTTON);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PayPal", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.run(500);
        assertEquals("Purchasing cover with paypal is not implemented yet", ShadowToast.getTextOfLatestToast());

        // The SMS route asks for SEND_SMS first; allowPermission asserts that this was the request
        // and grants it, so no denial toast may appear.
        click(reader, "Buy via SMS (1.99 EUR)");
        allowPermission(reader, Manifest.permission.SEND_SMS);
        assertFalse(ShadowToast.showedToast(reader.getString(R.string.toast_sms_permission_denied)));
        // The SMS dialog names the edition and the cover price 1.99 EUR, unlike the store button's
        // price.
        Dialog smsDialog = ShadowDialog.getLatestDialog();
        View dialogView = smsDialog.getWindow().getDecorView();
        assertTrue(Host.find(dialogView, "PMX Culture Winter") != null && Host.find(dialogView, "1.99 EUR") != null);
        dialogView.findViewById(R.id.sms_payment_dialog_purchase_button).performClick();
        // Waits first for the server's 201 for the purchase and then for a sent SMS, whose text
        // must be exactly six digits.
        waitFor(5000, requested("POST /pmx.com/api/v1/account/vodafone_purchases 201"));
        waitFor(5000, () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("80888", sms.getDestinationAddress());
        assertTrue(sms.getText().matches("\\d{6}"));

        // A further second shows the SMS alone does not finish the purchase: the dialog stays
        // open, the page still offers Buy and no full database is fetched.
        mHost.run(1000);
        assertTrue(smsDialog.isShowing());
        assertTrue(Host.texts(reader).contains("Buy"));
        assertNoRequest("/editions/106/db/full-");
    }

    // ---------------------------------------------------------------- the user's steps

    /**
     * Launches the app and closes the kiosk's help if it opens. The kiosk shows the topics, or the covers of
     * the category chosen last (the preferences outlive a test).
     */
    private MainActivity openKiosk() {
        // Waits up to 20 s for either the kiosk help or a MainActivity with items in its topics
        // list or covers grid; help is closed with Got it, then runUntil returns the MainActivity
        // beneath it.
        mHost.launch();
        waitFor(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mHost.top() instanceof HelpKioskActivity || (mHost.top() instanceof MainActivity
                        && (isFilled(mHost.top(), R.id.topics_fragment_list_view) || isFilled(mHost.top(), R.id.covers_grid)));
            }
        });
        if (mHost.top() instanceof HelpKioskActivity) {
            click(mHost.top(), "Got it");
        }
        return mHost.runUntil(MainActivity.class, 5000);
    }

    /** From the start to the payment page of edition 106, with the store's price (not the cover's 1.99 EUR). */
    private ReaderContainerActivity openPaidEdition() {
        ReaderContainerActivity reader = openEdition(openKiosk(), WINTER);
        waitFor(10000, shows(reader, STORE_BUY_BUTTON));
        return reader;
    }

    /**
     * Opens an edition's cover from the Culture topic. The topics list is used only when no covers
     * grid is filled; otherwise the grid on screen must already hold the edition, or clickItem
     * fails. After the tap the reader help may come first and is closed, then the storage
     * permission the reader requests is granted.
     */
    private ReaderContainerActivity openEdition(final MainActivity main, long edition) {
        if (!isFilled(main, R.id.covers_grid)) {
            clickItem((AbsListView) main.findViewById(R.id.topics_fragment_list_view), CULTURE_TOPIC);
            waitFor(10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return isFilled(main, R.id.covers_grid);
                }
            });
        }
        clickItem((AbsListView) main.findViewById(R.id.covers_grid), edition);
        waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mHost.top() instanceof ReaderContainerActivity || mHost.top() instanceof HelpReaderActivity;
            }
        });
        // Lets the app settle before checking which of the two is on top.
        mHost.run(500);
        if (mHost.top() instanceof HelpReaderActivity) {
            click(mHost.top(), "Got it");
        }
        ReaderContainerActivity reader = mHost.runUntil(ReaderContainerActivity.class, 5000);
        // allowPermission asserts this was the reader's last permission request, so a different
        // request fails the step here.
        allowPermission(reader, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return reader;
    }

    /**
     * Opens the toolbar menu, picks Restore purchases and confirms. Of the shown dialogs, the last
     * one that is still showing and contains that text supplies the OK button; dialogs from
     * earlier restores are skipped by isShowing. With none, the step fails with No restore dialog.
     */
    private void restore(MainActivity main) {
        main.findViewById(R.id.kiosk_toolbar_right_menu_icon).performClick();
        mHost.run(300);
        click(main, "Restore purchases");
        mHost.run(300);
        View ok = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Host.find(dialog.getWindow().getDecorView(), "Restore purchases") != null) {
                ok = Host.find(dialog.getWindow().getDecorView(), "OK");
            }
        }
        if (ok == null) {
            throw new AssertionError("No restore dialog");
        }
        ok.performClick();
        // Callers wait for the restore's request and toast themselves; this only lets it start.
        mHost.run(1000);
    }

    /** Answers the permission request the activity made as a user who allows it. */
    private void allowPermission(Activity activity, String permission) {
        mHost.run(300);
        // Only index 0 of the last request is compared, so a request for several permissions
        // passes when this one comes first.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        mHost.allowPermissions(activity);
        mHost.run(300);
    }

    /** Taps the text and lets the app answer. */
    private void click(Activity activity, String text) {
        Host.click(activity, text);
        mHost.run(500);
    }

    /**
     * Finds the row by adapter id, scrolls it into view, then clicks its visible child. getChildAt
     * counts only visible children, hence the offset: position 7 with first visible 5 is child 2.
     * The 300 ms run lets setSelection lay out the row first.
     */
    private void clickItem(AbsListView list, long id) {
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemIdAtPosition(position) == id) {
                list.setSelection(position);
                mHost.run(300);
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, id);
                return;
            }
        }
        throw new AssertionError("No item " + id + " in " + list);
    }

    // ---------------------------------------------------------------- looking

    private void waitFor(long millis, Callable<Boolean> condition) {
        // The deadline is wall-clock time, checked only after a false result; on timeout the error
        // lists the top screen's texts and this test's requests. AssertionError passes through
        // unchanged, any other exception from the condition is wrapped in IllegalStateException.
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out; screen: " + Host.texts(mHost.top()) + "; requests: " + Host.requestsSince(mServed));
                }
                mHost.run(100);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only when this layout has the list, it is shown and it holds at least one item; null
     * covers the screen showing the other list.
     */
    private static boolean isFilled(Activity activity, int listId) {
        AbsListView list = (AbsListView) activity.findViewById(listId);
        return list != null && list.isShown() && list.getCount() > 0;
    }

    /**
     * Built as a Callable so waitFor re-reads the activity's texts on every poll.
     */
    private Callable<Boolean> shows(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.texts(activity).contains(text);
            }
        };
    }

    /**
     * Matches a method, path and status line against the log since mServed as Host.countOf
     * compares it; re-read on each poll.
     */
    private Callable<Boolean> requested(final String request) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                return Host.countOf(Host.requestsSince(mServed), request) > 0;
            }
        };
    }

    /**
     * Fails on the first request since mServed whose log line contains path anywhere, with that
     * line as the message.
     */
    private void assertNoRequest(String path) throws IOException {
        for (String line : Host.requestsSince(mServed)) {
            assertFalse(line, line.contains(path));
        }
    }

}
