package com.zaltafen.pmx_client.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;
import android.widget.TextView;

import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does beside its screens: push messages, the home-screen widget, the periodic ping and
 * the crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @org.junit.Ignore @Test
    public void explorePush() throws Exception {
        Host host = new Host();
        openKiosk(host);
        String token = PreferencesHelper.getGcmRegistrationId();
        System.out.println("GCM " + token + " server: " + get("account/push_tokens"));

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(host.app().getPackageName());
        push.putExtra("message", "The autumn edition is out");
        host.app().sendOrderedBroadcast(push, null);
        host.run(2000);
        NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        System.out.println("NOTIFICATIONS " + notifications);
        notifications.get(0).contentIntent.send();
        host.run(3000);
        System.out.println("TOP " + host.top() + " open " + host.open());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + dialog + " " + (dialog == null ? "" : texts(dialog.getWindow().getDecorView())));
    }

    @org.junit.Ignore @Test
    public void exploreAlarm() throws Exception {
        Host host = new Host();
        openKiosk(host);
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
        System.out.println("ALARMS " + alarms.getScheduledAlarms());
        int served = Host.server().requests().size();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        host.run(3000);
        List<String> r = Host.server().requests();
        System.out.println("AFTER ALARM " + r.subList(served, r.size()));
    }

    @Test
    public void exploreWidget() throws Exception {
        Host host = new Host();
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File oldCovers = new File(FileHelper.getApplicationFolder() + FileHelper.FILES_FOLDER + FileHelper.COVERS_FOLDER);
        System.out.println("OLD COVERS " + oldCovers + " mk " + oldCovers.mkdirs());
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/pmx.com/files/covers/105.jpg").openConnection();
        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(new File(oldCovers, "105.jpg"))) {
            byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        PreferencesHelper.setMigrationNumber(1);
        openKiosk(host);
        System.out.println("NEW COVERS " + java.util.Arrays.toString(new File(FileHelper.getCoversFolderPath()).list()));
        AppWidgetManager manager = AppWidgetManager.getInstance(host.app());
        int id = shadowOf(manager).createWidget(StackWidgetProvider.class, R.layout.stack_widget_layout);
        StackView stack = (StackView) shadowOf(manager).getViewFor(id);
        System.out.println("WIDGET VIEW " + stack + " adapter " + stack.getAdapter() + " click " + stack.getOnItemClickListener());
        Intent serviceIntent = org.robolectric.util.ReflectionHelpers.getField(stack.getAdapter(), "mIntent");
        System.out.println("SERVICE INTENT " + serviceIntent);
        RemoteViewsService service = (RemoteViewsService) host.service(serviceIntent);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(serviceIntent);
        factory.onCreate();
        System.out.println("FACTORY count " + factory.getCount());
        RemoteViews rv = factory.getViewAt(0);
        View item = rv.apply(host.app(), stack);
        System.out.println("ITEM " + texts(item) + " id " + factory.getItemId(0));
        FrameLayout frame = new FrameLayout(host.app());
        frame.addView(item);
        stack.performItemClick(frame, 0, factory.getItemId(0));
        Intent next = shadowOf(host.app()).peekNextStartedActivity();
        System.out.println("NEXT " + next + " extras " + (next == null ? null : next.getExtras()));
        host.run(5000);
        System.out.println("TOP " + host.top() + " open " + host.open());
    }

    @Test
    public void exploreCrash() throws Exception {
        Host host = new Host();
        Thread t = new Thread(new Runnable() { public void run() { throw new IllegalStateException("test crash"); } });
        t.start(); t.join();
        System.out.println("FILES " + java.util.Arrays.toString(host.app().getFilesDir().list()) + " handler " + Thread.getDefaultUncaughtExceptionHandler());
        int served = Host.server().requests().size();
        com.zaltafen.pmx_client.utils.crashreport.ExceptionHandler.register();
        Thread.sleep(2000);
        List<String> r = Host.server().requests();
        System.out.println("AFTER REGISTER " + r.subList(served, r.size()) + " FILES " + java.util.Arrays.toString(host.app().getFilesDir().list()));
    }

    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().getBaseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Token " + PreferencesHelper.getAuthToken());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static void openKiosk(Host host) {
        host.launch();
        long end = System.currentTimeMillis() + 30000;
        while (!isOpen(host, MainActivity.class) && System.currentTimeMillis() < end) {
            host.run(100);
        }
        host.run(2000);
        if (host.top() instanceof HelpKioskActivity) {
            click(host.top(), "Got it");
            host.run(500);
        }
        assertEquals(MainActivity.class, host.top().getClass());
    }

    private static boolean isOpen(Host host, Class<? extends Activity> type) {
        for (Activity activity : host.open()) {
            if (type.isInstance(activity)) {
                return true;
            }
        }
        return false;
    }

    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
