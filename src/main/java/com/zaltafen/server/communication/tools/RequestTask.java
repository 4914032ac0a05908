/*
 * Runs an AbsRequest's sendRequest on an AsyncTask background thread and reports the outcome to a
 * RequestListener once the task finishes. The listener defaults to the task itself, whose
 * callbacks only log. doInBackground keeps any thrown exception in a field that onPostExecute
 * reads afterwards, so success is judged only after the background step completes. A stored
 * exception or a null result goes to onResponseFailed; otherwise onResponse receives the result
 * with the request's mStatusCode.
 */
package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.server.communication.requests.AbsRequest;

/**
 * This task class implements the {@link AsyncTask} to send an http request
 * in a background thread.
 *
 */
public class RequestTask<Param, Result> extends AsyncTask<Param, Void, Result> implements RequestListener<Result> {

    private AbsRequest<Param, Result> mRequest;

    private RequestListener<Result> mRequestListener;

    private Exception mException;


    public RequestTask(final AbsRequest<Param, Result> request) {
        mRequest = request;
        mRequestListener = this;
    }

    /**
     * A null listener falls back to this task's own logging callbacks, so invokeResponseCall never
     * calls through a null reference.
     */
    public RequestTask(final AbsRequest<Param, Result> request, RequestListener<Result> listener) {
        mRequest = request;
        if (listener == null) {
            mRequestListener = this;
        } else {
            mRequestListener = listener;
        }
    }

    @Override
    protected Result doInBackground(Param... params) {
        Result result;
        // Catching here saves the failure for onPostExecute, and the null result also forces the
        // failure branch there.
        try {
            result = mRequest.sendRequest(params);
        } catch (Exception e) {
            requestFailed(e);
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        invokeResponseCall(result);
    }

    private void invokeResponseCall(Result result) {
        // A request that succeeds but yields a null result still goes to onResponseFailed, and the
        // exception passed along is then null.
        if (mException == null && result != null) {
            mRequestListener.onResponse(result, mRequest.mStatusCode);
        } else {
            mRequestListener.onResponseFailed(mException);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
    }

    public void requestFailed(final Exception e) {
        mException = e;
    }

    @Override
    public void onResponse(final Result result, int statusCode) {
        Log.d("DEBUG", " :: onResponse :: statusCode: " + statusCode);
    }

    @Override
    public void onResponseFailed(final Exception e) {
        Log.d("DEBUG", " :: onResponseFailed :: ");
        if (e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Returns if the task is currently running
     *
     * @return <code>true</code> if the task is currently running<br>
     * <code>false</code> if the task is not running. The task can be
     * finished or not started
     */
    public boolean isRunning() {
        return this.getStatus() == Status.RUNNING;
    }

    public String getRequestUrl() {
        return mRequest.getUrl();
    }
}
