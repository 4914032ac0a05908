/*
 * Receives replies to request messages: its Messenger is set as replyTo on an outgoing message,
 * and each reply's bundle payload is read as remoteDataClass and passed to handleReceivedData. The
 * reply's message code is not checked. The Handler uses the looper of the thread that constructs
 * the listener, so that thread must have one.
 */
package com.zaltafen.pmx_client.utils.download.messengers;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public abstract class AutoReplyMessageListener<T> {
    private static final String LOG_TAG = AutoReplyMessageListener.class.getSimpleName();

    private final Messenger mMessenger;
    private final BaseDownloadMessenger mDownloadMessenger = new BaseDownloadMessenger();

    public AutoReplyMessageListener(final Class<T> remoteDataClass) {
        mMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message message) {
                tryHandleReceivedMessage(message, remoteDataClass);
            }
        });
    }

    private void tryHandleReceivedMessage(Message message, Class<T> remoteDataClass) {
        try {
            handleReceivedData(mDownloadMessenger.getData(message, remoteDataClass));
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, " :: tryHandleReceivedMessage :: ", e);
        }
    }

    public Messenger getMessenger() {
        return mMessenger;
    }

    abstract public void handleReceivedData(T data);
}
