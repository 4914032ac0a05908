/*
 * Base for tasks whose doInBackground records failures in mException. onPostExecute then sends
 * either the result or that exception to a listener, so subclasses only compute a result or set
 * the field.
 */
package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.BaseTaskListener;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final String LOG_TAG = BaseTask.class.getSimpleName();

    protected TaskListener<Result> mListener;

    protected Exception mException;

    public BaseTask(TaskListener<Result> listener) {
        // A null listener is replaced by a BaseTaskListener, so onPostExecute can call mListener
        // without null checks.
        if (listener == null) {
            mListener = new BaseTaskListener();
        } else {
            mListener = listener;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        // Success is judged only by mException, so a null result with no exception still counts as
        // finished.
        if (mException == null) {
            mListener.onTaskFinished(result);
        } else {
            mListener.onTaskFailed(mException);
            Log.e(LOG_TAG, ":: onPostExecute ::" + mException.getMessage());
        }
        super.onPostExecute(result);
    }

    protected void logException(String logMessage, Exception e) {
        // The message is followed by the exception's toString and tagged with the concrete
        // subclass name.
        Log.e(getClass().getSimpleName(), logMessage + e, e);
    }

    protected void logException(String s) {
        Log.e(getClass().getSimpleName(), s);
    }

    public interface TaskListener<T> {
        void onTaskFinished(T result);

        void onTaskFailed(Exception exception);
    }
}
