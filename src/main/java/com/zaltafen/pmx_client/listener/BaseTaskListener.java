/*
 * A ready-made BaseTask.TaskListener that only logs, at info level when a task finishes and at
 * error level with the exception when it fails; callers may subclass it to override either method.
 */
package com.zaltafen.pmx_client.listener;

import android.util.Log;

import com.zaltafen.pmx_client.task.BaseTask;

public class BaseTaskListener implements BaseTask.TaskListener {
    private static final String LOG_TAG = BaseTaskListener.class.getSimpleName();

    @Override
    public void onTaskFinished(Object result) {
        Log.i(LOG_TAG, " :: onTaskFinished :: ");
    }

    @Override
    public void onTaskFailed(Exception error) {
        Log.e(LOG_TAG, " :: onTaskFinished :: " + error.getMessage(), error);
    }
}
