/*
 * Routes messages to android.util.Log under the single tag "DEBUG_MODE", picking warn, debug, info
 * or error by a private type code. All output is dropped unless setIsInDebugMode(true) has been
 * called, because the flag starts false and is one static shared across the process. Each public
 * method has a variant that takes an exception, which is passed on to Log together with the
 * message.
 */
package com.zaltafen.server.communication.tools;

import android.util.Log;

/**
 * Wrapper for the default android log method.
 * if {@link DebugLogger#setIsInDebugMode(boolean)} set to 'false' no log will be written
 *
 */
public class DebugLogger {

    /**
     * These private codes only choose which Log method runs; their numeric order has no other
     * meaning.
     */
    private static final int WARING = 0;

    private static final int DEBUG = 1;

    private static final int INFO = 2;

    private static final int ERROR = 3;

    private static final String LOG_TAG = "DEBUG_MODE";

    private static boolean mIsInDebugMode = false;

    public static void setIsInDebugMode(final boolean isInDebugMode) {
        DebugLogger.mIsInDebugMode = isInDebugMode;
    }

    public static boolean isInDebugMode() {
        return mIsInDebugMode;
    }

    public static void e(final String message) {
        log(ERROR, message);
    }

    public static void d(final String message) {
        log(DEBUG, message);
    }

    public static void i(final String message) {
        log(INFO, message);
    }

    public static void w(final String message) {
        log(WARING, message);
    }

    /**
     * A code outside the four constants matches no case and logs nothing; the public methods only
     * pass those constants.
     */
    private static void log(final int logType, final String message) {
        if (mIsInDebugMode) {
            switch (logType) {
                case WARING:
                    Log.w(LOG_TAG, message);
                    break;
                case DEBUG:
                    Log.d(LOG_TAG, message);
                    break;
                case INFO:
                    Log.i(LOG_TAG, message);
                    break;
                case ERROR:
                    Log.e(LOG_TAG, message);
                    break;
            }
        }
    }

    public static void e(final String message, final Exception e) {
        log(ERROR, message, e);
    }

    public static void d(final String message, final Exception e) {
        log(DEBUG, message, e);
    }

    public static void i(final String message, final Exception e) {
        log(INFO, message, e);
    }

    public static void w(final String message, final Exception e) {
        log(WARING, message, e);
    }

    private static void log(final int logType, final String message, final Exception e) {
        if (mIsInDebugMode) {
            switch (logType) {
                case WARING:
                    Log.w(LOG_TAG, message, e);
                    break;
                case DEBUG:
                    Log.d(LOG_TAG, message, e);
                    break;
                case INFO:
                    Log.i(LOG_TAG, message, e);
                    break;
                case ERROR:
                    Log.e(LOG_TAG, message, e);
                    break;
            }
        }
    }
}
