/*
 * Keeps the application context and a main-thread Handler in static fields that instantiate sets.
 * Every toast method checks them and throws IllegalStateException until instantiate has been
 * called. The string-resource variants resolve their text first, and all variants then go through
 * show.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts with the application context; callers on a background thread get theirs shown
 * on the main thread.
 */
public class Toaster {

    private static Context sContext;

    private static Handler sMainHandler;

    public static void instantiate(Context context) {
        // The application context is kept so that this static field holds no activity beyond its
        // lifetime.
        sContext = context.getApplicationContext();
        sMainHandler = new Handler(Looper.getMainLooper());
    }

    public static void toastLong(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    public static void toastLong(int messageResId, Object... formatArgs) {
        show(getString(messageResId, formatArgs), Toast.LENGTH_LONG);
    }

    public static void toastShort(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void toastShort(int messageResId, Object... formatArgs) {
        show(getString(messageResId, formatArgs), Toast.LENGTH_SHORT);
    }

    private static String getString(int messageResId, Object... formatArgs) {
        checkIfInstantiated();
        // Without format arguments the plain getString is used, so the resource text is never run
        // through the formatter and a percent sign in it stays as it is.
        return formatArgs == null || formatArgs.length == 0
                ? sContext.getString(messageResId)
                : sContext.getString(messageResId, formatArgs);
    }

    private static void show(final String message, final int duration) {
        checkIfInstantiated();
        // A thread without a looper has a null myLooper, so it also takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(sContext, message, duration).show();
        } else {
            // The runnable captures the final message and duration and shows the toast on the main
            // thread later.
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(sContext, message, duration).show();
                }
            });
        }
    }

    private static void checkIfInstantiated() {
        if (sContext == null) {
            throw new IllegalStateException("Toaster.instantiate(Context) has not been called");
        }
    }
}
