/*
 * Decides whether an edition cover may be opened, based on how many editions are on disk compared
 * with the number the preferences say to keep. When opening is allowed, the Listener is told right
 * away. Otherwise it asks the Listener to show a limit dialog, or, if the user has turned that
 * dialog off, it removes the least recently opened edition and then allows the open. A button
 * click or checkbox change on the dialog comes back here. When a deletion finishes, that is passed
 * on to the optional edition-deleted listener.
 */
package com.zaltafen.pmx_client.utils;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class StorageLimitHandler {

    private final static String LOG_TAG = StorageLimitHandler.class.getSimpleName();

    /**
     * Receives every outcome (open allowed, launch settings, show dialog); each call is skipped
     * while it is null.
     */
    private Listener mListener;

    /**
     * Optional; told when a deletion started by this handler finishes, so callers can refresh what
     * they show.
     */
    private AutomaticInvokerTaskListener<Void> mEditionDeletedListener;

    public interface Listener {

        void onOpenCoverAllowed();

        void onLaunchSettings();

        void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener onClickListener, CompoundButton.OnCheckedChangeListener onCheckedChangeListener);
    }

    public StorageLimitHandler(Listener listener) {
        mListener = listener;
    }

    public void setEditionDeletedListener(AutomaticInvokerTaskListener<Void> editionDeletedListener) {
        mEditionDeletedListener = editionDeletedListener;
    }

    public void handleOpenCover(Cover cover) {
        if (isAllowedToOpenCover(cover)) {
            invokeOpenCoverAllowed();
        } else {
            handleShowStorageLimitReachedDialog();
        }
    }

    private boolean isAllowedToOpenCover(Cover cover) {
        // The cover's download status is refreshed before isDownloaded is read, so the check does
        // not use a stale flag.
        cover.updateDownloadStatus();
        // Example: keep 3 and 3 on disk means the limit is reached, so only a cover already
        // downloaded may open; with 2 on disk any cover may open.
        return !isStorageLimitReached() || cover.isDownloaded();
    }

    private boolean isStorageLimitReached() {
        // Uses >= so that reaching the kept count exactly already counts as the limit.
        return FileHelper.getAmountOfEditionsOnDisk() >= PreferencesHelper.getAmountOfEditionsToKeep();
    }

    private void invokeOpenCoverAllowed() {
        if (mListener != null) {
            mListener.onOpenCoverAllowed();
        }
    }

    private void handleShowStorageLimitReachedDialog() {
        // Ticking the dialog's checkbox turns this preference off; after that, the oldest edition
        // is removed without asking.
        if (PreferencesHelper.shouldShowStorageLimitReachedDialog()) {
            invokeShowStorageLimitReachedDialog();
        } else {
            tryCancelOrDeleteLeastRecentlyOpenedEdition();
            // The open is signalled as soon as the deletion call returns; completion is reported
            // separately through invokeEditionDeleted.
            invokeOpenCoverAllowed();
        }
    }

    private void invokeShowStorageLimitReachedDialog() {
        if (mListener != null) {
            mListener.onShowStorageLimitReachedDialog(createStorageLimitReachedDialogButtonListener(), createStorageLimitReachedDialogCheckMarkListener());
        }
    }

    private DialogInterface.OnClickListener createStorageLimitReachedDialogButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleClickOnStorageLimitReachedDialog(which);
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener createStorageLimitReachedDialogCheckMarkListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox means "don't show again", so its checked state is stored inverted.
                PreferencesHelper.setShowStorageLimitReachedDialog(!isChecked);
            }
        };
    }

    private void handleClickOnStorageLimitReachedDialog(int which) {
        // Only the positive button removes an edition and opens; every other button, including
        // negative and neutral, leads to settings instead.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            tryCancelOrDeleteLeastRecentlyOpenedEdition();
            invokeOpenCoverAllowed();
        } else {
            invokeLaunchSettings();
        }
    }

    private void invokeLaunchSettings() {
        if (mListener != null) {
            mListener.onLaunchSettings();
        }
    }

    private void tryCancelOrDeleteLeastRecentlyOpenedEdition() {
        try {
            cancelOrDeleteLastRecentlyOpenedEdition();
        } catch (CoverNotFoundException e) {
            // A missing cover is only logged, so the caller still goes on to allow the open.
            Log.e(LOG_TAG, ":: tryCancelOrDeleteLeastRecentlyOpenedEdition ::", e);
        }
    }

    private void cancelOrDeleteLastRecentlyOpenedEdition() throws CoverNotFoundException {
        new DeletionHelper().cancelOrDeleteLeastRecentlyOpenedEdition(new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void aVoid) {
                invokeEditionDeleted();
            }
        });
    }

    private void invokeEditionDeleted() {
        if (mEditionDeletedListener != null) {
            mEditionDeletedListener.onTaskFinished(null);
        }
    }

    public void handleCloseEditionOpenedFromReader() {
        if (isAllowedToCloseEditionOpenedFromReader()) {
            invokeOpenCoverAllowed();
        } else {
            handleShowStorageLimitReachedDialog();
        }
    }

    private boolean isAllowedToCloseEditionOpenedFromReader() {
        boolean isAllowed = true;

        int amountOfEditionsToKeep = PreferencesHelper.getAmountOfEditionsToKeep();
        int amountOfEditionsOnDisk = FileHelper.getAmountOfEditionsOnDisk();

        // With a limit of 1, any edition on disk blocks closing. For larger limits the count may
        // reach the limit but not go past it. Example: keep 3 with 3 on disk is allowed, while 4
        // on disk shows the dialog.
        if (amountOfEditionsToKeep == 1) {
            if (amountOfEditionsOnDisk >= amountOfEditionsToKeep) {
                isAllowed = false;
            }
        } else {
            if (amountOfEditionsOnDisk > amountOfEditionsToKeep) {
                isAllowed = false;
            }
        }

        return isAllowed;
    }
}
