/*
 * Opens an edition's cover for reading, fetching the cover from the server when the database
 * lookup fails. A lookup that succeeds goes straight to the network check and StorageLimitHandler;
 * a failed one sends a server request, parses the JSON reply, stores it, then follows the same
 * path. StorageLimitHandler then either allows opening, which marks the cover as not new and
 * launches the reader, or asks for the storage-limit dialog or the settings screen. All UI effects
 * go through the optional Listener, and each failure after a request is sent dismisses the
 * progress dialog and then reports onOpenFailed.
 */
package com.zaltafen.pmx_client.listener;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public class OpenCoverHelper {
    private static final String LOG_TAG = OpenCoverHelper.class.getSimpleName();

    /**
     * Every call into this listener is preceded by a null check, so the helper works without one,
     * just with no UI effects.
     */
    public interface Listener {
        void onShowProgressDialog();

        void onDismissProgressDialog();

        void onOpenFailed(Exception error);

        void onLaunchReader(Cover cover);

        void onLaunchSettings();

        void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener buttonListener,
                                             CompoundButton.OnCheckedChangeListener checkMarkListener);
    }

    private Listener mListener;
    /**
     * Handed to each StorageLimitHandler created later, so it must be set before an open starts to
     * take effect; it may stay null.
     */
    private AutomaticInvokerTaskListener<Void> mEditionDeletedListener;

    public OpenCoverHelper(Listener listener) {
        mListener = listener;
    }

    public void setEditionDeletedListener(AutomaticInvokerTaskListener<Void> editionDeletedListener) {
        mEditionDeletedListener = editionDeletedListener;
    }

    public void handleOpenCoverIfNetworkAsync(final long editionId) {
        AsyncDatabaseHelper.getCover(editionId, new AutomaticInvokerTaskListener<Cover>() {
            @Override
            public void onTaskFinished(Cover cover) {
                handleOpenCoverIfNetwork(cover);
            }

            @Override
            public void onTaskFailed(Exception error) {
                // Any failure of the database lookup is treated as a missing cover and falls back
                // to fetching it from the server.
                trySendCoverRequestIfNetwork(editionId);
            }
        });
    }

    public void handleOpenCoverIfNetwork(Cover cover) {
        // Without network, opening goes ahead only if the edition's files already exist locally;
        // otherwise only a toast is shown. The cover must not be null, since its edition id is
        // read here.
        if (!NetworkHelper.isNetworkAvailable()
                && !FileHelper.isExisting(FileHelper.getPathToEdition(cover.mEditionId))) {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        } else {
            handleOpenCover(cover);
        }
    }

    private void handleOpenCover(Cover cover) {
        // A fresh handler is built for each open, so no storage-check state carries over between
        // covers.
        StorageLimitHandler storageLimitHandler = new StorageLimitHandler(createStorageLimitHandlerListener(cover));
        storageLimitHandler.setEditionDeletedListener(mEditionDeletedListener);
        storageLimitHandler.handleOpenCover(cover);
    }

    private StorageLimitHandler.Listener createStorageLimitHandlerListener(final Cover cover) {
        return new StorageLimitHandler.Listener() {
            @Override
            public void onOpenCoverAllowed() {
                openCover(cover);
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener buttonListener,
                                                        CompoundButton.OnCheckedChangeListener checkMarkListener) {
                invokeShowStorageLimitReachedDialog(buttonListener, checkMarkListener);
            }

            @Override
            public void onLaunchSettings() {
                invokeLaunchSettings();
            }
        };
    }

    private void openCover(Cover cover) {
        AsyncDatabaseHelper.updateCoverNotNew(cover);
        // The reader is launched right after requesting the not-new update, without waiting on any
        // result from it.
        invokeLaunchReader(cover);
    }

    private void invokeLaunchReader(Cover cover) {
        if (mListener != null) {
            mListener.onLaunchReader(cover);
        }
    }

    private void invokeShowStorageLimitReachedDialog(DialogInterface.OnClickListener buttonListener,
                                                     CompoundButton.OnCheckedChangeListener checkMarkListener) {
        if (mListener != null) {
            mListener.onShowStorageLimitReachedDialog(buttonListener, checkMarkListener);
        }
    }

    private void invokeLaunchSettings() {
        if (mListener != null) {
            mListener.onLaunchSettings();
        }
    }

    private void trySendCoverRequestIfNetwork(long editionId) {
        if (NetworkHelper.isNetworkAvailable()) {
            trySendCoverRequest(editionId);
        } else {
            // The server path has no local fallback, so without network the open stops here with a
            // toast and no Listener call.
            Toaster.toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void trySendCoverRequest(long editionId) {
        try {
            sendCoverRequest(editionId);
        } catch (ApiNotInitializedException error) {
            Log.e(LOG_TAG, ":: trySendCoverRequest ::", error);
            // The progress dialog may already be showing when this exception is thrown, so the
            // failure path dismisses it.
            handleOpenFailed(error);
        }
    }

    private void sendCoverRequest(long editionId) throws ApiNotInitializedException {
        // The dialog is shown before the request; the persist-success path and every failure path
        // dismiss it.
        invokeShowProgressDialog();
        ServerHelper.sendCoverRequest(editionId, createCoverRequestListener());
    }

    private void invokeShowProgressDialog() {
        if (mListener != null) {
            mListener.onShowProgressDialog();
        }
    }

    private RequestListener<Reader> createCoverRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader coverResponse, int responseCode) {
                // The response code is not checked; the body is parsed whatever the code, and any
                // parse error becomes an open failure.
                tryHandleCoverResponse(coverResponse);
            }

            @Override
            public void onResponseFailed(Exception error) {
                Log.e(LOG_TAG, ":: onResponseFailed ::", error);
                handleOpenFailed(error);
            }
        };
    }

    private void tryHandleCoverResponse(Reader coverResponse) {
        try {
            handleCoverResponse(coverResponse);
        } catch (Exception error) {
            Log.e(LOG_TAG, ":: tryHandleCoverResponse ::", error);
            handleOpenFailed(error);
        }
    }

    private void handleCoverResponse(Reader coverResponse) throws Exception {
        final Cover coverFromServer = GsonHelper.parseCoverFromReader(coverResponse);
        // Runs before persisting, so the cover that is stored and later opened already has this
        // initialization.
        coverFromServer.initUrlsFromJsonHalLinks();
        persistCoverAsync(coverFromServer);
    }

    private void persistCoverAsync(final Cover coverFromServer) {
        AsyncDatabaseHelper.createOrUpdateCover(coverFromServer,
                new AutomaticInvokerTaskListener<Void>() {
                    @Override
                    public void onTaskFinished(Void aVoid) {
                        // The dialog is dismissed before the storage check, which may show its own
                        // dialog or launch the reader.
                        invokeDismissProgressDialog();
                        handleOpenCover(coverFromServer);
                    }

                    @Override
                    public void onTaskFailed(Exception error) {
                        Log.e(LOG_TAG, ":: persistCoverAsync ::", error);
                        handleOpenFailed(error);
                    }
                });
    }

    private void invokeDismissProgressDialog() {
        if (mListener != null) {
            mListener.onDismissProgressDialog();
        }
    }

    private void handleOpenFailed(Exception exception) {
        // Dismisses first so the failure is reported with no progress dialog left on screen.
        invokeDismissProgressDialog();
        invokeOpenFailed(exception);
    }

    private void invokeOpenFailed(Exception error) {
        if (mListener != null) {
            mListener.onOpenFailed(error);
        }
    }
}
