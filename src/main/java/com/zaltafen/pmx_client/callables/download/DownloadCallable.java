/*
 * Runs one file download as a task: call() takes a helper from the subclass, marks the task
 * RUNNING, checks the subclass's URL, has the helper write the file to the subclass's path, and
 * then marks it FINISHED unless cancel() was called in the meantime. Subclasses supply the helper,
 * URL, target path and identifiers. The status field is shared between call() and cancel(), and a
 * retry counter is kept for whoever schedules the task.
 */
package com.zaltafen.pmx_client.callables.download;

import android.webkit.URLUtil;

import com.zaltafen.pmx_client.enums.Status;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;

import java.net.MalformedURLException;

public abstract class DownloadCallable extends CancellableCallable<Void> {

    public static final String LOG_TAG = DownloadCallable.class.getSimpleName();

    public static final String SUFFIX_DOWNLOAD_IN_PROGESS = "_dip";

    private DownloadHelper mDownloadHelper;

    private int mRetryAmount;

    private Status mStatus;

    @Override
    public Void call() throws Exception {
        // The helper is replaced on every call, so a helper set through setDownloadHelper() before
        // call() is overwritten.
        mDownloadHelper = getDownloadHelper();

        mStatus = Status.RUNNING;

        downloadFile();

        handleStatusFinished();

        return null;
    }

    private void downloadFile() throws Exception {
        String downloadUrl = getDownloadUrl();
        // An invalid URL fails the call with MalformedURLException before the helper does any
        // work, and the status then stays RUNNING.
        if (!URLUtil.isValidUrl(downloadUrl)) {
            throw new MalformedURLException("file download url is not valid");
        }

        String filePath = getPathToFile();

        mDownloadHelper.downloadAndWriteFileOnDisk(downloadUrl, filePath);
    }

    private void handleStatusFinished() {
        // A cancel that arrived during the download must not be turned into FINISHED, so CANCELED
        // is kept.
        if (mStatus != Status.CANCELED) {
            mStatus = Status.FINISHED;
        }
    }

    protected abstract DownloadHelper getDownloadHelper();

    protected abstract String getPathToFile() throws PageNotFoundException;

    public abstract String getDownloadUrl();

    public abstract long getEditionId();

    public abstract long getFileId();

    public abstract boolean hasResourceOnDisk();

    public void setDownloadHelper(DownloadHelper downloadHelper) {
        mDownloadHelper = downloadHelper;
    }

    @Override
    public void cancel() {
        mStatus = Status.CANCELED;
        // The helper is null until call() has started unless one was set explicitly, so a cancel
        // before that only changes the status.
        if (mDownloadHelper != null) {
            mDownloadHelper.cancel();
        }
    }

    public boolean isCancelled() {
        return mStatus == Status.CANCELED;
    }

    public boolean isRunning() {
        return mStatus == Status.RUNNING;
    }

    public void countRetry() {
        ++mRetryAmount;
    }

    public int getRetryAmount() {
        return mRetryAmount;
    }
}
