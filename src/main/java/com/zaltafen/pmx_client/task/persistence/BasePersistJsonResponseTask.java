/*
 * Runs a JSON response through parse, notify and persist steps on a background thread. Only the
 * first Reader is read; subclasses turn it into a result with parseJson, and publishProgress hands
 * that result to the optional PersistJsonResponseTaskListener on the main thread. persistJson then
 * stores the result unless cancel() was called first. Any exception reaching
 * tryProcessRequestResult is logged and kept in mException, and the task result becomes null.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.PersistJsonResponseTaskListener;
import com.zaltafen.pmx_client.task.BaseTask;

import java.io.Reader;

public abstract class BasePersistJsonResponseTask<RequestResult> extends BaseTask<Reader, RequestResult, RequestResult> {
    private static final String LOG_TAG = BasePersistJsonResponseTask.class.getSimpleName();
    protected PersistJsonResponseTaskListener<RequestResult> mPersistJsonTaskListener;
    /**
     * Set by cancel() and read on the background thread just before persisting; once true it stays
     * true.
     */
    private boolean mIsCancelled;

    public BasePersistJsonResponseTask(BaseTask.TaskListener<RequestResult> listener) {
        super(listener);
    }

    @Override
    protected RequestResult doInBackground(Reader... params) {
        RequestResult requestResult = tryProcessRequestResult(params);

        return requestResult;
    }

    private RequestResult tryProcessRequestResult(Reader[] params) {
        RequestResult requestResult = null;
        try {
            // An empty array throws here, and the catch below turns that into a null result.
            requestResult = processRequestResult(params[0]);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryProcessRequestResult ::", e);
            mException = e;
        }
        return requestResult;
    }

    private RequestResult processRequestResult(Reader reader) throws Exception {
        RequestResult requestResult = parseJson(reader);
        // The listener is notified as soon as parsing succeeds, through the main-thread progress
        // callback, so it can run before or during persistJson.
        publishProgress(requestResult);
        persistJsonIfNotCancelled(requestResult);
        return requestResult;
    }

    private void persistJsonIfNotCancelled(RequestResult requestResult) {
        if (!mIsCancelled) {
            persistJson(requestResult);
        }
    }

    @Override
    protected void onProgressUpdate(RequestResult... values) {
        super.onProgressUpdate(values);
        invokeJsonParsed(values[0]);
    }

    private void invokeJsonParsed(RequestResult requestResult) {
        // A null parse result is not passed on to the listener.
        if (mPersistJsonTaskListener != null && requestResult != null) {
            mPersistJsonTaskListener.onJsonParsed(requestResult);
        }
    }

    public void setPersistJsonTaskListener(PersistJsonResponseTaskListener<RequestResult> listener) {
        this.mPersistJsonTaskListener = listener;
    }

    /**
     * Cancellation is requested before the flag is set, so persistence is skipped only if this
     * runs before the background thread reaches persistJsonIfNotCancelled.
     */
    public void cancel() {
        super.cancel(true);
        mIsCancelled = true;
    }

    protected abstract RequestResult parseJson(Reader reader) throws Exception;

    protected abstract void persistJson(RequestResult requestResult);

    public boolean isRunning() {
        return this.getStatus() == AsyncTask.Status.RUNNING;
    }

    public boolean isTaskCancelled() {
        return mIsCancelled;
    }
}
