/*
 * Runs a CancellableCallable on a background thread and reports to an optional listener whether
 * call() threw an Exception. The listener gets the task itself, so it can read results through
 * getCallable().
 */
package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;

import com.zaltafen.pmx_client.callables.download.CancellableCallable;

public class CallableTask<CustomCallable extends CancellableCallable<Result>, Result> extends AsyncTask<Void, Void, Void> {

    private CustomCallable mCallable;

    private Exception mException;

    private Listener<CustomCallable, Result> mListener;

    public CallableTask(CustomCallable callable) {
        mCallable = callable;
    }

    public void setListener(Listener<CustomCallable, Result> listener) {
        mListener = listener;
    }

    public CustomCallable getCallable() {
        return mCallable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The return value of call() is discarded, so results must be read from the callable
            // itself.
            mCallable.call();
        } catch (Exception e) {
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mException == null) {
            invokeTaskFinished();
        } else {
            invokeTaskFailed();
        }
    }

    private void invokeTaskFinished() {
        if (mListener != null) {
            // The task itself is passed so the listener can reach the callable via getCallable().
            mListener.onTaskFinished(this);
        }
    }

    private void invokeTaskFailed() {
        if (mListener != null) {
            mListener.onTaskFailed(this, mException);
        }
    }

    /**
     * This asks only the callable to stop; the AsyncTask itself is not cancelled, so onPostExecute
     * still runs once call() returns.
     */
    public void cancel() {
        if (mCallable != null) {
            mCallable.cancel();
        }
    }

    public interface Listener<T extends CancellableCallable<R>, R> {

        void onTaskFinished(CallableTask<T, R> callableTask);

        void onTaskFailed(CallableTask<T, R> callableTask, Exception exception);

    }

}
