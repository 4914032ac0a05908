package com.zaltafen.pmx_client;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.download.DownloadService;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pmxserver.PmxServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a device plays it: the API replacement on this machine, the manifest's launcher
 * intent, the activities and services the app starts, and the main looper idled while the app works.
 */
public class Host {

    private static PmxServer sServer;

    private final List<Activity> mActivities = new ArrayList<>();
    private final Map<String, Service> mServices = new HashMap<>();

    /**
     * The API replacement at Branding's base_url (port 8089), started once. Where another run on this
     * machine holds that port, it takes a free one and the host points the app's setting at it.
     */
    public static synchronized PmxServer server() throws IOException {
        if (sServer == null) {
            try {
                sServer = PmxServer.start(PmxServer.DEFAULT_PORT);
            } catch (IOException portTaken) {
                sServer = PmxServer.start(0);
            }
        }
        return sServer;
    }

    public Host() throws IOException {
        if (server().getPort() != PmxServer.DEFAULT_PORT) {
            Branding.setString(Branding.BASE_URL, sServer.getBaseUrl());
            try {
                ServerUrlHolder.setBaseServerUrl(sServer.getBaseUrl());
            } catch (BaseServerUrlException e) {
                throw new IOException(e);
            }
        }
        Intent bind = new Intent(app(), DownloadService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(bind).onBind(bind));
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher intent of the manifest. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Starts an activity as the system does for the given intent. */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            mActivities.add(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Idles the main looper for the given time, starting what the app starts meanwhile. The looper's clock
     * moves on with the time, as a device's does, so that what the app posts with a delay runs.
     */
    public Activity run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowApplication application = shadowOf(app());
            Intent intent;
            while ((intent = application.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
                    start(intent);
                }
            }
            while ((intent = application.getNextStartedService()) != null) {
                if (intent.getComponent() != null) {
                    startService(intent);
                }
            }
            sleep(50);
        } while (System.currentTimeMillis() < end);
        return top();
    }

    /** Idles until the top activity is of the given type, at most for the given time. */
    public <T extends Activity> T runUntil(Class<T> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !type.isInstance(top())) {
            run(100);
        }
        return type.cast(top());
    }

    /** Idles until the condition holds, at most for the given time. */
    public void runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, on screen: " + (top() == null ? open() : texts(top())));
            }
            run(100);
        }
    }

    /** Idles until an activity of the type is open, on screen or under another, at most for the given time. */
    public <T extends Activity> T runUntilOpen(Class<T> type, long millis) {
        runUntil(() -> opened(type) != null, millis);
        return opened(type);
    }

    /** Starts the app from the launcher until the kiosk shows, with the help of a first start closed. */
    public MainActivity openKiosk() {
        launch();
        runUntilOpen(MainActivity.class, 30000);
        run(2000);
        if (top() instanceof HelpKioskActivity) {
            click(top(), "Got it");
            run(500);
        }
        assertEquals(MainActivity.class, top().getClass());
        return (MainActivity) top();
    }

    /**
     * Answers the activity's last permission request as the system does for a user who allows it: the
     * permissions granted, then the result delivered through the activity, which ends its request.
     */
    public void allowPermissions(Activity activity) {
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(permissions);
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(permissions), Activity.RESULT_OK, result);
    }

    /** Sets the device's network state and sends the broadcast the system sends with it. */
    public void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void startService(Intent intent) {
        service(intent).onStartCommand(intent, 0, 1);
    }

    /** The running instance of the intent's service, created on first use. */
    public Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!mServices.containsKey(name)) {
            try {
                mServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return mServices.get(name);
    }

    /** The activities open, from the bottom of the stack to the one on screen. */
    public List<Activity> open() {
        List<Activity> open = new ArrayList<>();
        for (Activity activity : mActivities) {
            if (!activity.isFinishing()) {
                open.add(activity);
            }
        }
        return open;
    }

    /** The open activity of the type, or null. */
    public <T extends Activity> T opened(Class<T> type) {
        for (Activity activity : open()) {
            if (type.isInstance(activity)) {
                return type.cast(activity);
            }
        }
        return null;
    }

    /** The activity on screen: the last started that is not finishing. */
    public Activity top() {
        List<Activity> open = open();
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    /** The requests the API replacement served after the first ones given, each as it logs them. */
    public static List<String> requestsSince(int served) throws IOException {
        List<String> requests = server().requests();
        return requests.subList(served, requests.size());
    }

    /** How many of the requests start with the prefix. */
    public static int countOf(List<String> requests, String prefix) {
        int count = 0;
        for (String request : requests) {
            if (request.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    /** The texts the activity shows. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown in the view and its children. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    /** The first view shown in the root that shows the text, or null. */
    public static View find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text as a finger does: the view that takes the tap is the text's or its nearest clickable parent. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Ends the activity's lifecycle as the system does once it is finished or left. */
    public static void destroy(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs the native graphics mode). */
    public static void savePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
