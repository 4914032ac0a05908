/*
 * Default callbacks for a task's result or failure; both methods only write a log entry, so
 * subclasses override just the outcomes they need to handle.
 */
package com.zaltafen.pmx_client.listener;

import android.util.Log;

import com.zaltafen.pmx_client.task.AutomaticInvokerTask;

public abstract class AutomaticInvokerTaskListener<Result> {
    /**
     * Entries are tagged with the task class's simple name.
     */
    private static final String LOG_TAG = AutomaticInvokerTask.class.getSimpleName();

    public void onTaskFinished(Result result) {
        Log.i(LOG_TAG, " :: onTaskFinished :: ");
    }

    public void onTaskFailed(Exception error) {
        Log.e(LOG_TAG, " :: onTaskFailed :: ", error);
    }
}
