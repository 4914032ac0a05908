/*
 * Stand-in for Flurry Analytics' FlurryAgent (com.flurry.android; the served 12.x has no
 * onStartSession(Context, String)), written from this app's calls. It sends nothing: sessions, events,
 * timed events and errors are written to android.util.Log under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String LOG_TAG = "FlurryAgent";

    private static int sActiveSessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sActiveSessions++;
        Log.i(LOG_TAG, "onStartSession: " + context.getClass().getSimpleName() + " (key " + apiKey
                + ", open sessions " + sActiveSessions + ")");
    }

    public static synchronized void onEndSession(Context context) {
        sActiveSessions = Math.max(0, sActiveSessions - 1);
        Log.i(LOG_TAG, "onEndSession: " + context.getClass().getSimpleName() + " (open sessions " + sActiveSessions + ")");
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(LOG_TAG, "logEvent: " + eventName + " " + parameters);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        Log.i(LOG_TAG, (timed ? "logEvent (timed): " : "logEvent: ") + eventName + " " + parameters);
    }

    public static void endTimedEvent(String eventName) {
        Log.i(LOG_TAG, "endTimedEvent: " + eventName);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.w(LOG_TAG, "onError: " + errorId + ": " + message, exception);
    }
}
