/*
 * Runs the app under Robolectric against the Host's API server and checks work done outside the
 * screens through the system services' shadows: the notification a push broadcast raises, the
 * StackView built by StackWidgetProvider and StackWidgetService, the alarm that triggers a ping,
 * and stack-trace files sent by ExceptionHandler. Each test keeps its Host in mHost so the @After
 * method can destroy whatever activities it left open. Request checks count server log lines after
 * a size taken just before the action, so earlier traffic, the launch included, is ignored.
 */
package com.zaltafen.pmx_client.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;
import android.widget.TextView;

import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.alarm.AlarmReceiver;
import com.zaltafen.pmx_client.utils.crashreport.ExceptionHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does beside its screens: push messages, the home-screen widget, the periodic ping and
 * the crash reports, each with the API replacement running.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Full log lines as the server records them; PINGS includes status 201, CRASHES stops before
     * the status so it counts crash posts whatever their answer.
     */
    private static final String PINGS = "POST /pmx.com/f6wn873p6jnt0o1rresgpdwzaxxx1ayzlialj3nwx2a0ca/pings 201";
    private static final String CRASHES = "POST /pmx.com/a74eb35bd6d1bec0274100022e4226ba409c41f033ad39/crashes ";

    private Host mHost;

    /** Ends the app's activities, as the system does, so that no view of one test takes the image answers of the next. */
    @After
    public void closeActivities() {
        // mHost stays null when new Host() threw before any activity opened.
        if (mHost != null) {
            List<Activity> open = mHost.open();
            for (int i = open.size() - 1; i >= 0; i--) {
                Host.destroy(open.get(i));
            }
        }
    }

    @Test
    public void pushMessageShowsNotificationThatOpensTheNewsDialog() throws Exception {
        Host host = mHost = new Host();
        host.openKiosk();
        // Opening the kiosk registers for push; the id must be stored locally and also held by the
        // server among the account's push tokens.
        String registrationId = PreferencesHelper.getGcmRegistrationId();
        assertTrue("registered with GCM", registrationId.length() > 0);
        assertTrue("the API replacement holds the push token", get("account/push_tokens").contains(registrationId));

        // A receive intent addressed to the app's package by category and sent ordered; its
        // message extra becomes the notification text.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.addCategory(host.app().getPackageName());
        message.putExtra("message", "The autumn edition is out");
        host.app().sendOrderedBroadcast(message, null);
        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 5 s wall time for the first notification; a timed-out loop falls through to
        // the count check, which requires exactly one.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end) {
            host.run(100);
        }
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("The autumn edition is out", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Firing the notification's PendingIntent brings MainActivity to the top with the news
        // dialog; texts() ends each TextView with |, so the expected string is push_title|
        // followed by the message|.
        shown.get(0).contentIntent.send();
        host.run(2000);
        assertEquals(MainActivity.class, host.top().getClass());
        Dialog news = ShadowDialog.getLatestDialog();
        assertTrue(news.isShowing());
        assertEquals(host.app().getString(R.string.push_title) + "|The autumn edition is out|",
                texts(news.findViewById(R.id.custom_alert_dialog_title)) + texts(news.findViewById(R.id.custom_alert_dialog_message)));
    }

    /** On a fresh install the widget lists the covers the kiosk has shown, with their images; a tap opens the reader. */
    @Test
    public void widgetListsCoversTheKioskShowedAndATapOpensTheReader() throws Exception {
        Host host = mHost = new Host();
        MainActivity main = host.openKiosk();
        // The kiosk may open on a covers page; the left menu's topics button brings the topics
        // list back.
        if (main.findViewById(R.id.topics_fragment_list_view) == null) {
            main.findViewById(R.id.left_menu_topics_button).performClick();
        }
        host.runUntil(() -> main.findViewById(R.id.topics_fragment_list_view) != null
                && ((ListView) main.findViewById(R.id.topics_fragment_list_view)).getAdapter().getCount() > 0, 20000);
        ListView topics = (ListView) main.findViewById(R.id.topics_fragment_list_view);
        // Header rows come first in a ListView, so getHeaderViewsCount() is the first topic's
        // position.
        topics.performItemClick(null, topics.getHeaderViewsCount(), 0); // News: 104, 103 on screen, 101 below
        // Waits until both on-screen covers have their image files stored; a getCover that throws
        // and a path with no file yet both count as not ready.
        host.runUntil(() -> {
            for (long edition : new long[] {104, 103}) {
                try {
                    if (!new File(DatabaseHelper.getCover(edition).getImagePath()).isFile()) {
                        return false;
                    }
                } catch (Exception notStoredYet) {
                    return false;
                }
            }
            return true;
        }, 20000);

        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app());
        // Makes each widget update build new views rather than reapply to the old ones.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        int widgetId = shadowOf(widgets).createWidget(StackWidgetProvider.class, R.layout.stack_widget_layout);
        StackView stack = (StackView) shadowOf(widgets).getViewFor(widgetId);
        List<Long> listed = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Collects each adapter id with its cover title from the database; containsAll lets the
        // stack hold more covers than 104 and 103.
        for (int i = 0; i < stack.getAdapter().getCount(); i++) {
            listed.add(stack.getAdapter().getItemId(i));
            titles.add(DatabaseHelper.getCover(listed.get(i)).mTitle);
        }
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList(104L, 103L)));
        FrameLayout shown = coverFrame(stack);
        assertTrue(titles.contains(((TextView) shown.findViewById(R.id.title)).getText().toString()));
        assertNotNull(((ImageView) shown.findViewById(R.id.cover_image)).getDrawable());

        // The first listed cover must open in the reader with its id as intent_key_edition_id; -1
        // would mean the extra is missing.
        tapCover(host, shown, 0);
        ReaderContainerActivity reader = host.runUntilOpen(ReaderContainerActivity.class, 10000);
        assertEquals((long) listed.get(0), reader.getIntent().getLongExtra("intent_key_edition_id", -1));
    }

    @Test
    public void alarmPingReachesTheServer() throws Exception {
        Host host = mHost = new Host();
        host.openKiosk();
        // Finds the scheduled alarm whose PendingIntent targets AlarmReceiver; if several match,
        // the last one is kept.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm ping = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                ping = alarm;
            }
        }
        assertNotNull("the app set the ping alarm", ping);

        // Taken before firing so only pings this alarm causes are counted; exactly one is
        // required.
        int served = Host.server().requests().size();
        alarms.fireAlarm(ping);
        long end = System.currentTimeMillis() + 5000;
        while (!Host.requestsSince(served).contains(PINGS) && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertEquals(1, Host.countOf(Host.requestsSince(served), PINGS));
    }

    @Test
    public void savedCrashReportIsSentAtTheNextStart() throws Exception {
        Host host = mHost = new Host();
        // An uncaught exception on a plain thread reaches the default handler in effect, which
        // must leave exactly one .stacktrace file.
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash for the report");
            }
        });
        crashing.start();
        crashing.join();
        File[] reports = reports(host);
        assertEquals(1, reports.length);
        // A second report file that cannot be read as a report: after register() both files must
        // be gone, while only one crash post is made and it is answered 201.
        File unreadable = new File(host.app().getFilesDir(), "1.stacktrace");
        try (FileWriter writer = new FileWriter(unreadable)) {
            writer.write("not a report");
        }

        int served = Host.server().requests().size();
        ExceptionHandler.register();
        long end = System.currentTimeMillis() + 5000;
        // Polls with Thread.sleep rather than host.run, so the files must disappear without the
        // main looper advancing.
        while (reports(host).length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, reports(host).length);
        assertEquals(Host.requestsSince(served).toString(), 1, Host.countOf(Host.requestsSince(served), CRASHES));
        assertEquals(1, Host.countOf(Host.requestsSince(served), CRASHES + "201"));
    }

    /** The frame in which the widget's stack shows a cover. */
    private static FrameLayout coverFrame(StackView stack) {
        // The stack's children are not all covers; the first child holding a title view is taken
        // as the cover frame.
        for (int i = 0; i < stack.getChildCount(); i++) {
            if (stack.getChildAt(i).findViewById(R.id.title) != null) {
                return (FrameLayout) stack.getChildAt(i);
            }
        }
        throw new AssertionError("the widget shows no cover");
    }

    /**
     * A tap on the cover at the position, as the launcher handles it. Robolectric's RemoteViewsAdapter
     * applies the factory's views without marking them as collection items, which drops their fill-in
     * intents; the launcher's adapter marks them, so the frame gets the cover applied that way first.
     */
    private static void tapCover(Host host, FrameLayout frame, int position) {
        // Builds the service through the Host and asks it for a new factory, whose view at the
        // position replaces the frame's content.
        Intent serviceIntent = new Intent(host.app(), StackWidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = ((StackWidgetService) host.service(serviceIntent)).onGetViewFactory(serviceIntent);
        factory.onCreate();
        RemoteViews cover = factory.getViewAt(position);
        // With this flag apply keeps the fill-in intents, so the click on cover_image fires the
        // template's PendingIntent with this cover's extras.
        cover.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        frame.removeAllViews();
        frame.addView(cover.apply(frame.getContext(), frame));
        frame.findViewById(R.id.cover_image).performClick();
    }

    private static File[] reports(Host host) {
        List<File> reports = new ArrayList<>();
        // listFiles() returns every file in the app's files dir; only names ending in .stacktrace,
        // such as 1.stacktrace, count as reports.
        for (File file : host.app().getFilesDir().listFiles()) {
            if (file.getName().endsWith(".stacktrace")) {
                reports.add(file);
            }
        }
        return reports.toArray(new File[0]);
    }

    /** GET on the API replacement as the app's account. */
    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().getBaseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Token " + PreferencesHelper.getAuthToken());
        // \A matches only at the start of input, so the scanner's single token is the whole
        // response body.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    /**
     * Depth-first: a TextView adds its text and |, a ViewGroup adds its children's texts in order,
     * and any other view adds nothing.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
