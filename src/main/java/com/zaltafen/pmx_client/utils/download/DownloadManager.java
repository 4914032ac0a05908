/*
 * Keeps one process-wide client for the download service. The constructor binds the service
 * through the application context. Once connected, the service binder is wrapped in a
 * DownloadManagerMessenger for outgoing commands, and a local Messenger is registered to receive
 * the service's status messages. Each incoming message is matched on its code, its bundle payload
 * is read as the expected type, and it is reposted as an event on the shared event bus. The public
 * command methods forward to the messenger only while mIsBound is true, so a call made before
 * onServiceConnected or after unbindService is dropped without error. Edition downloads are
 * started only after the service confirms the receiver registration.
 */
package com.zaltafen.pmx_client.utils.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageThumbnailDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.download.messengers.AutoReplyMessageListener;
import com.zaltafen.pmx_client.utils.download.messengers.DownloadManagerMessenger;
import com.zaltafen.pmx_client.utils.download.messengers.DownloadServiceMessenger;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadStartedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadCancelledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PagesParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;

import java.util.ArrayList;

public class DownloadManager {
    private static final String LOG_TAG = DownloadManager.class.getSimpleName();
    /**
     * Created lazily by getInstance or replaced by instantiate; each instantiate call builds a new
     * manager, and its constructor binds the service again.
     */
    private static DownloadManager mInstance;
    /**
     * Null until onServiceConnected runs and set back to null on a lost connection; commands read
     * it only while mIsBound is true.
     */
    private DownloadManagerMessenger mMessenger;
    private ServiceConnection mServiceConnection;
    /**
     * Guard for every public command: true from the end of onServiceConnected until the connection
     * is lost or unbindService runs.
     */
    private boolean mIsBound;

    /**
     * Creates the DownloadManager Singleton
     */
    public static void instantiate() {
        mInstance = new DownloadManager();
    }

    /**
     * Gives access to the Singleton
     */
    public static DownloadManager getInstance() {
        if (mInstance == null) {
            instantiate();
        }

        return mInstance;
    }

    /**
     * True as soon as an instance exists, even if the service is not bound yet, because it does
     * not look at mIsBound.
     */
    public static boolean isReady() {
        return mInstance != null;
    }

    /**
     * Constructing a manager starts binding at once, which creates the download service if it is
     * not already running.
     */
    public DownloadManager() {
        setUpServiceConnection();
    }

    private void setUpServiceConnection() {
        mServiceConnection = new ServiceConnection() {

            public void onServiceDisconnected(ComponentName name) {
                // Android calls this only when the connection is lost unexpectedly, not after
                // unbindService; clearing the flag keeps commands from reaching a dead binder.
                mMessenger = null;
                mIsBound = false;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                // A fresh messenger wraps each new binder, so a reconnect replaces the previous
                // one.
                mMessenger = new DownloadManagerMessenger();
                mMessenger.setMessenger(new Messenger(service));

                // Registration is the first message sent; the MESSAGE_RECEIVER_REGISTERED reply
                // handled in invokeReceivedMessageData is what starts the first edition-download
                // run.
                mMessenger.invokeRegisterMessageReceiver(createMessageReceiver());

                // Set last, so public commands stay ignored until the messenger and receiver are
                // in place.
                mIsBound = true;
            }
        };

        // Runs after mServiceConnection is assigned, because bindService needs that connection
        // object.
        bindDownloadService();
    }

    private Messenger createMessageReceiver() {
        // The Handler is created inside onServiceConnected, which Android runs on the main thread,
        // so service messages are handled and events posted on the main thread.
        return new Messenger(new Handler() {
            @Override
            public void handleMessage(Message message) {
                tryInvokeReceivedMessageData(message);
            }
        });
    }

    private void tryInvokeReceivedMessageData(Message message) {
        // If a payload is missing or has an unexpected type, the error is logged and no event is
        // posted for that message.
        try {
            invokeReceivedMessageData(message);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, ":: tryInvokeReceivedMessageData ::", e);
        }
    }

    private void invokeReceivedMessageData(Message message) throws ClassNotFoundException {
        // The codes come from DownloadServiceMessenger, and any code not listed here is ignored.
        // Each case reads its payload with the exact class the service sends, for example an
        // edition id as Long or a page batch as ArrayList.
        switch (message.what) {
            case DownloadServiceMessenger.MESSAGE_RECEIVER_REGISTERED:
                // Handshake step: the service now holds the receiver and can report progress, so
                // pending edition downloads are started.
                mMessenger.invokeHandleExecuteEditionDownloadsAsync();
                break;
            case DownloadServiceMessenger.EDITION_DID_NOT_CHANGE:
                EventBusProvider.getInstance().post(new EditionDidNotChangeEvent(mMessenger.getData(message, Edition.class)));
                break;
            case DownloadServiceMessenger.EDITION_PARSED:
                EventBusProvider.getInstance().post(new EditionParsedEvent(mMessenger.getData(message, Edition.class)));
                break;
            case DownloadServiceMessenger.PAGES_PARSED:
                // Pages arrive in batches of at most 250, so this event can fire several times for
                // one parsed edition.
                EventBusProvider.getInstance().post(new PagesParsedEvent(mMessenger.getData(message, ArrayList.class)));
                break;
            case DownloadServiceMessenger.EDITION_PERSISTING_FAILED:
                EventBusProvider.getInstance().post(new EditionPersistingFailedEvent());
                break;
            case DownloadServiceMessenger.PAGE_THUMBNAIL_DOWNLOAD_FINISHED:
                // The payload must be exactly this callable subclass; any other DownloadCallable
                // type fails the class check in getData.
                EventBusProvider.getInstance().post(new PageThumbnailDownloadFinishedEvent(mMessenger.getData(message, PageThumbnailDownloadCallable.class)));
                break;
            case DownloadServiceMessenger.PAGE_DOWNLOAD_FINISHED:
                EventBusProvider.getInstance().post(new PageDownloadedEvent(mMessenger.getData(message, PageDownloadCallable.class)));
                break;
            case DownloadServiceMessenger.WIDGET_DOWNLOAD_FINISHED:
                EventBusProvider.getInstance().post(new WidgetDownloadedEvent(mMessenger.getData(message, WidgetDownloadCallable.class)));
                break;
            case DownloadServiceMessenger.WIDGET_DOWNLOAD_FAILED:
                EventBusProvider.getInstance().post(new WidgetDownloadFailedEvent(mMessenger.getData(message, WidgetDownloadCallable.class)));
                break;
            case DownloadServiceMessenger.EDITION_DOWNLOAD_FINISHED:
                EventBusProvider.getInstance().post(new EditionDownloadFinishedEvent(
                        mMessenger.getData(message, Long.class)));
                break;
            case DownloadServiceMessenger.EDITION_REQUEST_FAILED:
                EventBusProvider.getInstance().post(new EditionRequestFailedEvent(
                        mMessenger.getData(message, String.class)));
                break;
            case DownloadServiceMessenger.EDITION_DOWNLOAD_INITIALIZED:
                EventBusProvider.getInstance().post(
                        new EditionDownloadInitializedEvent(
                                mMessenger.getData(message, Long.class)));
                break;
            case DownloadServiceMessenger.EDITION_DOWNLOAD_FAILED:
                EventBusProvider.getInstance().post(new EditionDownloadFailedEvent());
                break;
            case DownloadServiceMessenger.EDITION_UPDATED:
                EventBusProvider.getInstance().post(new EditionUpdatedEvent(mMessenger.getData(message, Long.class)));
                break;
            case DownloadServiceMessenger.EDITION_DOWNLOAD_CANCELLED:
                EventBusProvider.getInstance().post(new EditionDownloadCancelledEvent());
                break;
            case DownloadServiceMessenger.COMPLETE_EDITION_DOWNLOAD_STARTED:
                EventBusProvider.getInstance().post(new CompleteEditionDownloadStartedEvent());
                break;
            case DownloadServiceMessenger.COMPLETE_EDITION_DOWNLOAD_FAILED:
                EventBusProvider.getInstance().post(
                        new CompleteEditionDownloadFailedEvent(
                                mMessenger.getData(message, Long.class)));
                break;
        }
    }

    private void bindDownloadService() {
        // The application context keeps the binding independent of any activity's lifecycle.
        Context context = PMXApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(context, DownloadService.class);
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void startEditionDownloadAsyncIfNetwork(final Cover cover) {
        // Calls made before the service is bound are dropped, not queued.
        if (mIsBound) {
            if (NetworkHelper.isNetworkAvailable()) {
                mMessenger.invokeStartEditionDownloadAsync(cover);
            } else {
                // With no network nothing is downloaded; only the cover's edition id is sent, so
                // the service knows which edition is active.
                mMessenger.invokeSetActiveEditionId(cover.mEditionId);
            }
        }
    }

    public void handleDownloadSeparatePageAsync(final Page page) {
        if (mIsBound) {
            mMessenger.invokeHandleDownloadSeparatePageAsync(page);
        }
    }

    public void downloadSeparateWidgetAsync(final Widget widget, AutoReplyMessageListener<Widget> messageListener) {
        if (mIsBound) {
            // The listener's Messenger goes out as replyTo, and the service's answer reaches the
            // listener's handleReceivedData.
            mMessenger.invokeDownloadSeparateWidgetAsync(widget, messageListener);
        }
    }

    public void cancelEditionDownload(long editionId) {
        if (mIsBound) {
            mMessenger.invokeCancelEditionDownload(editionId);
        }
    }

    public void cancelEditionUpdaterIfRunning() {
        if (mIsBound) {
            mMessenger.invokeCancelEditionUpdaterIfRunning();
        }
    }

    public void handleNetworkConnectionChangedAsync() {
        if (mIsBound) {
            mMessenger.invokeNetworkConnectionChangedAsync();
        }
    }

    public void isDownloadInProgress(long editionId, AutoReplyMessageListener<Boolean> messageListener) {
        if (mIsBound) {
            // The answer arrives asynchronously through the listener; if the service is not bound,
            // the listener is never called.
            mMessenger.isDownloadInProgress(editionId, messageListener);
        }
    }

    public void isEditionUpdaterRunning(AutoReplyMessageListener<Boolean> messageListener) {
        if (mIsBound) {
            mMessenger.isEditionUpdaterRunning(messageListener);
        }
    }

    public void handleDownloadForEditionDeletion(long editionId) {
        if (mIsBound) {
            mMessenger.invokeHandleDownloadForEditionDeletion(editionId);
        }
    }

    public void unbindService() {
        // unbindService does not trigger onServiceDisconnected, so the flag is cleared here; after
        // that every command on this instance is ignored.
        if (mIsBound) {
            PMXApplication.getInstance().getApplicationContext().unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    public void setShouldDownloadPdf(boolean shouldDownloadPdf) {
        if (mIsBound) {
            mMessenger.invokeSetShouldDownloadPdf(shouldDownloadPdf);
        }
    }

    public void setShouldDownloadOnlyViaWifi(boolean shouldDownloadOnlyViaWifi) {
        if (mIsBound) {
            mMessenger.invokeSetShouldDownloadOnlyViaWifi(shouldDownloadOnlyViaWifi);
        }
    }

    public void setAuthToken(String authToken) {
        if (mIsBound) {
            mMessenger.invokeSetAuthToken(authToken);
        }
    }

    public void setCdnUrl(String cdnUrl) {
        if (mIsBound) {
            mMessenger.invokeSetCdnUrl(cdnUrl);
        }
    }
}
