/*
 * Shared send and receive logic for both sides of the download messaging. Messages go to the
 * Messenger given to setMessenger, with at most one value stored under KEY_DATA in the message
 * bundle. Values are packed by their runtime type and unpacked by getData, which requires the
 * exact expected class. Request and reply works by setting a listener's Messenger as replyTo; the
 * other side answers through sendReplyMessage.
 */
package com.zaltafen.pmx_client.utils.download.messengers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;

public class BaseDownloadMessenger {
    private static final String LOG_TAG = BaseDownloadMessenger.class.getSimpleName();

    public static final String KEY_DATA = "data";

    /**
     * Must be set before any send that does not take an explicit messenger.
     */
    private Messenger mMessenger;

    public void setMessenger(Messenger messenger) {
        mMessenger = messenger;
    }

    protected void sendMessage(Message message) {
        sendMessage(mMessenger, message);
    }

    protected void sendMessage(int messageConstant) {
        sendMessage(getMessage(messageConstant));
    }

    private Message getMessage(int messageConstant) {
        return Message.obtain(null, messageConstant);
    }

    /**
     * A RemoteException, for example when the other process has died, is logged and the message is
     * lost.
     */
    protected void sendMessage(Messenger messenger, Message message) {
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, ":: sendMessageWaitingForReply ::", e);
        }
    }

    protected void sendMessage(int messageConstant, Object object) {
        sendMessage(getMessageWithData(messageConstant, object));
    }

    private Message getMessageWithData(int messageConstant, Object object) {
        Message message = getMessage(messageConstant);
        Bundle bundle = createDataBundle(object);
        message.setData(bundle);
        return message;
    }

    /**
     * Only Boolean, String, Long, Parcelable and ArrayList values are stored; null or any other
     * type leaves the bundle empty, which getData reports as null data. A long passed as Object is
     * autoboxed, so an id arrives here as Long.
     */
    private Bundle createDataBundle(Object object) {
        Bundle bundle = new Bundle();
        if (object instanceof Boolean) {
            bundle.putBoolean(KEY_DATA, (Boolean) object);
        } else if (object instanceof String) {
            bundle.putString(KEY_DATA, (String) object);
        } else if (object instanceof Long) {
            bundle.putLong(KEY_DATA, (Long) object);
        } else if (object instanceof Parcelable) {
            bundle.putParcelable(KEY_DATA, (Parcelable) object);
        } else if (object instanceof ArrayList) {
            // The list elements must be Parcelable for the bundle to be marshalled.
            bundle.putParcelableArrayList(KEY_DATA, (ArrayList) object);
        }

        return bundle;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public <T> T getData(Message message, Class<T> expectedClass) throws ClassNotFoundException {
        Bundle bundle = message.getData();
        // Without the app's class loader, the bundle could not rebuild the app's Parcelable
        // classes when it is unmarshalled.
        bundle.setClassLoader(getClass().getClassLoader());
        Object object = bundle.get(KEY_DATA);

        // The runtime class is compared with Utils.equals. For example, a long stored with putLong
        // comes back as Long and matches Long.class, and a page list comes back as ArrayList and
        // matches ArrayList.class.
        if (object != null && Utils.equals(object.getClass(), expectedClass)) {
            return (T)object;
        } else if (object == null) {
            throw new ClassNotFoundException("Remote data is null");
        } else {
            throw new ClassNotFoundException("Remote data is from class "
                    + object.getClass().getSimpleName()
                    + " but expected was "
                    + expectedClass.getSimpleName());
        }
    }

    /**
     * Takes messageListener as parameter to react on reply message. The reply data is passed to the
     * listener's handleReceivedData implementation.
     *
     * @param messageConstant message constant
     * @param data , sent as bundle with the message
     * @param messageListener sent message extra used for the reply message
     */
    protected void sendMessageWaitingForReply(int messageConstant, Object data, AutoReplyMessageListener messageListener) {
        sendMessage(messageListener, getMessageWithData(messageConstant, data));
    }

    private void sendMessage(AutoReplyMessageListener messageListener, Message message) {
        message.replyTo = messageListener.getMessenger();
        sendMessage(message);
    }

    protected void sendMessageWaitingForReply(int messageConstant, AutoReplyMessageListener messageListener) {
        Message message = getMessage(messageConstant);
        sendMessage(messageListener, message);
    }

    public void sendReplyMessage(Messenger sendingMessenger, Object responseData) {
        // The reply code is 0 because AutoReplyMessageListener reads only the data, never
        // message.what.
        sendMessage(sendingMessenger, getMessageWithData(0, responseData));
    }
}
