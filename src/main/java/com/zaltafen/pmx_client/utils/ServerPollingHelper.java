/*
 * Polls one URL by running a GET request inside an ExponentialRunnable and hands only 200 or 201
 * responses to a Listener. The first failed request stops the runnable, then reports the exception
 * to the listener. The stored runnable is shared between startServerPolling, the failure callback
 * and stop(), so those two can only end the polling that startServerPolling last created.
 */
package com.zaltafen.pmx_client.utils;

import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public class ServerPollingHelper {

    /**
     * May be null; every callback then does nothing.
     */
    private Listener mListener;
    private ExponentialRunnable mPollingRunnable;


    public ServerPollingHelper(Listener listener) {
        mListener = listener;
    }

    public void startServerPolling(final String urlToPoll) {

        Runnable pollingRunnable = new Runnable() {
            @Override
            public void run() {
                ETagCache.removeETag(urlToPoll);
                ServerHelper.sendSimpleGetRequest(urlToPoll, createSelfUrlResponseListener());
            }
        };

        // Replaces any earlier runnable without stopping it.
        mPollingRunnable = new ExponentialRunnable(pollingRunnable, 1000);
        mPollingRunnable.start();
    }

    private RequestListener<Reader> createSelfUrlResponseListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseEntity, int statusCode) {
                invokeOnResponseIfNeeded(responseEntity, statusCode);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                // Polling ends on the first failed request, before the listener hears of it.
                mPollingRunnable.stop();
                invokePollingFailed(exception);
            }
        };
    }

    private void invokeOnResponseIfNeeded(Reader responseEntity, int statusCode) {
        // Other statuses, such as 304 or 500, never reach the listener and do not stop polling.
        if (mListener != null && (statusCode == 200 || statusCode == 201)) {
            mListener.onResponse(responseEntity);
        }
    }

    private void invokePollingFailed(Exception exception) {
        if (mListener != null) {
            mListener.onPollingFailed(exception);
        }
    }

    public void stop() {
        // Null when stop() is called before startServerPolling.
        if (mPollingRunnable != null) {
            mPollingRunnable.stop();
        }
    }

    public interface Listener {

        void onResponse(Reader responseEntity);

        void onPollingFailed(Exception exception);
    }
}
