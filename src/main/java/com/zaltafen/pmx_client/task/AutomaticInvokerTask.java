/*
 * Runs a subclass's parameterless doInBackground() off the main thread and reports the outcome to
 * an optional listener on the main thread. Any Exception or OutOfMemoryError is stored and turns
 * into onTaskFailed instead of onTaskFinished.
 */
package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;

import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;

public abstract class AutomaticInvokerTask<Result> extends AsyncTask<Void, Void, Result> {

    private Exception mException;

    private AutomaticInvokerTaskListener<Result> mListener;

    public AutomaticInvokerTask() {
    }

    public AutomaticInvokerTask(AutomaticInvokerTaskListener<Result> listener) {
        mListener = listener;
    }

    @Override
    protected Result doInBackground(Void... params) {
        try {
            return doInBackground();
        } catch (Exception e) {
            mException = e;
        } catch (OutOfMemoryError e) {
            mException = new Exception(e.getMessage());
        }
        // Null is returned only after a failure, and the stored exception decides the outcome.
        return null;
    }

    protected abstract Result doInBackground() throws Exception;

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // With no listener, both the result and any stored exception are silently dropped.
        if (mListener != null) {
            invokeTaskFinished(result);
        }
    }

    private void invokeTaskFinished(Result result) {
        if (mException == null) {
            mListener.onTaskFinished(result);
        } else {
            mListener.onTaskFailed(mException);
        }
    }

}
