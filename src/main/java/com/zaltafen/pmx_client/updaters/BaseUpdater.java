/*
 * Runs one update cycle: a subclass sends the request, and the response is either handed to a
 * background persistence task or reported as unchanged. Progress is tracked in a shared status
 * field that requestUpdate, cancel and the callbacks each overwrite. Parse results, database
 * results and failures are all passed on to an optional UpdateListener, which may be null. On
 * either request or storage failure, the cached ETag for the request URL is removed before the
 * listener is told.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.enums.Status;
import com.zaltafen.pmx_client.listener.PersistJsonResponseTaskListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public abstract class BaseUpdater<RequestResult> implements RequestListener<Reader>, BaseTask.TaskListener<RequestResult>, PersistJsonResponseTaskListener<RequestResult> {

    private static final String LOG_TAG = BaseUpdater.class.getSimpleName();
    protected UpdateListener<RequestResult> mUpdateListener;
    private BasePersistJsonResponseTask<RequestResult> mPersistResponseTask;
    /**
     * Null until the first requestUpdate, so isRunning and isCanceled both return false before
     * that; afterwards it holds RUNNING, CANCELED, FAILED or FINISHED.
     */
    private Status mStatus;

    public BaseUpdater(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    public void requestUpdate() {
        // Setting RUNNING here also replaces an earlier CANCELED, so a canceled updater can be
        // started again.
        mStatus = Status.RUNNING;
        sendRequest();
    }

    protected abstract void sendRequest();

    public void cancel() {
        // Only the persistence task is stopped here; a response arriving later is sent to
        // onNothingDidChange by onResponse.
        mStatus = Status.CANCELED;
        cancelPersistResponseTaskIfNeeded();
    }

    private void cancelPersistResponseTaskIfNeeded() {
        if (mPersistResponseTask != null && mPersistResponseTask.isRunning()) {
            mPersistResponseTask.cancel();
        }
    }

    protected boolean isCanceled() {
        return mStatus == Status.CANCELED;
    }

    @Override
    public void onResponse(Reader responseReader, int statusCode) {
        DebugLogger.d(getClass().getSimpleName() + " :: " + statusCode);
        // 304 Not Modified: cached data is still current
        if (!isCanceled() && statusCode != 304) {
            persistResponse(responseReader);
        } else {
            invokeNothingDidChange();
        }
    }

    private void invokeNothingDidChange() {
        if (mUpdateListener != null) {
            mUpdateListener.onNothingDidChange();
        }
    }

    private void persistResponse(Reader responseReader) {
        if (!isCanceled()) {
            // A fresh task is taken for each response, and keeping it in the field is what lets
            // cancel reach it.
            mPersistResponseTask = getPersistResponseTask();
            // Registering this updater routes the task's onJsonParsed, onTaskFinished and
            // onTaskFailed back into this class.
            mPersistResponseTask.setPersistJsonTaskListener(this);
            Utils.executeBackgroundTask(mPersistResponseTask, responseReader);
        }
    }

    @Override
    public void onResponseFailed(Exception e) {
        Log.e(LOG_TAG, ":: onResponseFailed :: Update failed: " + e);
        mStatus = Status.FAILED;
        tryRemoveETag();
        invokeResponseFailed(e.getMessage());
    }

    private void invokeResponseFailed(String message) {
        if (mUpdateListener != null) {
            mUpdateListener.onResponseFailed(message);
        }
    }

    @Override
    public void onJsonParsed(RequestResult requestResult) {
        // Parse results pass straight through without touching the status; only onTaskFinished
        // marks FINISHED.
        invokeJsonParsed(requestResult);
    }

    private void invokeJsonParsed(RequestResult requestResult) {
        if (mUpdateListener != null) {
            mUpdateListener.onJsonParsed(requestResult);
        }
    }

    @Override
    public void onTaskFinished(RequestResult result) {
        mStatus = Status.FINISHED;
        invokeDatabaseUpdated(result);
    }

    private void invokeDatabaseUpdated(RequestResult result) {
        if (mUpdateListener != null) {
            mUpdateListener.onDatabaseUpdated(result);
        }
    }

    @Override
    public void onTaskFailed(Exception error) {
        Log.e(LOG_TAG, ":: onTaskFailed :: Updating database failed: " + error);
        mStatus = Status.FAILED;
        tryRemoveETag();
        invokeDatabaseUpdateFailed();
    }

    private void tryRemoveETag() {
        try {
            // If getRequestUrl throws InstantiationException, the error is only logged and the
            // caller still sends its failure callback.
            ETagCache.removeETag(getRequestUrl());
        } catch (InstantiationException e) {
            Log.e(LOG_TAG, ":: onTaskFailed :: Could not remove ETag from cache" + e);
        }
    }

    private void invokeDatabaseUpdateFailed() {
        if (mUpdateListener != null) {
            mUpdateListener.onDatabaseUpdateFailed();
        }
    }

    public boolean isRunning() {
        return mStatus == Status.RUNNING;
    }

    public void setUpdateListener(UpdateListener<RequestResult> updateListener) {
        mUpdateListener = updateListener;
    }

    protected abstract BasePersistJsonResponseTask<RequestResult> getPersistResponseTask();

    protected abstract String getRequestUrl() throws InstantiationException;
}
