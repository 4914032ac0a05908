/*
 * Starts an AsyncTask on the shared thread-pool executor, so several tasks can run in parallel,
 * and passes null instead of an empty parameter array. If the executor rejects the task, the task
 * does not run and the error goes straight to Log, whatever the debug mode.
 */
package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.RejectedExecutionException;

public class Utils {

    private static final String LOG_TAG = Utils.class.getSimpleName();

    public static <Params, Progress, Result> void executeBackgroundTask(final AsyncTask<Params, Progress, Result> task, final
    Params... params) {
        try {
            if (params != null && params.length > 0) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[]) null);
            }
        } catch (RejectedExecutionException e) {
            Log.e(LOG_TAG, "Exception while execute BackgroundTask: " + e);
        }
    }

}
