/*
 * Client-side command sender used by DownloadManager. Each invoke method sends one message with a
 * code from 2000 to 2015 to the service's Messenger, with its argument in the bundle. These codes
 * must match the ones the service dispatches on, and they stay apart from the 1000-range status
 * codes sent back to the client. The widget download and the two query methods also send a
 * listener as replyTo and get their answer asynchronously.
 */
package com.zaltafen.pmx_client.utils.download.messengers;

import android.os.Message;
import android.os.Messenger;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;

public class DownloadManagerMessenger extends BaseDownloadMessenger {
    public static final int REGISTER_MESSAGE_RECEIVER = 2000;
    public static final int HANDLE_EXECUTE_EDITION_DOWNLOADS_ASYNC = 2001;
    public static final int START_EDITION_DOWNLOAD_ASYNC = 2002;
    public static final int SET_ACTIVE_EDITION_ID = 2003;
    public static final int HANDLE_DOWNLOAD_SEPARATE_PAGE_ASYNC = 2004;
    public static final int DOWNLOAD_SEPARATE_WIDGET_ASYNC = 2005;
    public static final int CANCEL_EDITION_DOWNLOAD = 2006;
    public static final int CANCEL_EDITION_UPDATER_IF_RUNNING = 2007;
    public static final int HANDLE_NETWORK_CONNECTION_CHANGED_ASYNC = 2008;
    public static final int HANDLE_DOWNLOAD_FOR_EDITION_DELETION = 2009;
    public static final int IS_DOWNLOAD_IN_PROGRESS = 2010;
    public static final int IS_EDITION_UPDATER_RUNNING = 2011;
    public static final int SET_SHOULD_DOWNLOAD_PDF = 2012;
    public static final int SET_SHOULD_DOWNLOAD_ONLY_VIA_WIFI = 2013;
    public static final int SET_AUTH_TOKEN = 2014;
    public static final int SET_CDN_URL = 2015;




    /**
     * The first message after connecting: it carries no data, only replyTo, the Messenger on which
     * this client receives status messages.
     */
    public void invokeRegisterMessageReceiver(Messenger messageReceiver) {
        Message message = Message.obtain(null, REGISTER_MESSAGE_RECEIVER);
        message.replyTo = messageReceiver;

        sendMessage(message);
    }

    public void invokeHandleExecuteEditionDownloadsAsync() {
        sendMessage(HANDLE_EXECUTE_EDITION_DOWNLOADS_ASYNC);
    }

    public void invokeStartEditionDownloadAsync(Cover cover) {
        sendMessage(START_EDITION_DOWNLOAD_ASYNC, cover);
    }

    /**
     * The id is autoboxed to Long and is therefore stored with putLong.
     */
    public void invokeSetActiveEditionId(long editionId) {
        sendMessage(SET_ACTIVE_EDITION_ID, editionId);
    }

    public void invokeHandleDownloadSeparatePageAsync(Page page) {
        sendMessage(HANDLE_DOWNLOAD_SEPARATE_PAGE_ASYNC, page);
    }

    /**
     * The listener decodes the service's reply with the class it was built with.
     */
    public void invokeDownloadSeparateWidgetAsync(final Widget widget, AutoReplyMessageListener<Widget> messageListener) {
        sendMessageWaitingForReply(DOWNLOAD_SEPARATE_WIDGET_ASYNC, widget, messageListener);
    }

    public void invokeCancelEditionDownload(long editionId) {
        sendMessage(CANCEL_EDITION_DOWNLOAD, editionId);
    }

    public void invokeCancelEditionUpdaterIfRunning() {
        sendMessage(CANCEL_EDITION_UPDATER_IF_RUNNING);
    }

    public void invokeNetworkConnectionChangedAsync() {
        sendMessage(HANDLE_NETWORK_CONNECTION_CHANGED_ASYNC);
    }

    public void invokeHandleDownloadForEditionDeletion(long editionId) {
        sendMessage(HANDLE_DOWNLOAD_FOR_EDITION_DELETION, editionId);
    }

    public void isDownloadInProgress(long editionId, AutoReplyMessageListener<Boolean> messageListener) {
        sendMessageWaitingForReply(IS_DOWNLOAD_IN_PROGRESS, editionId, messageListener);
    }

    public void isEditionUpdaterRunning(AutoReplyMessageListener<Boolean> messageListener) {
        // Sends only the code and replyTo, with no data; the answer goes to the listener.
        sendMessageWaitingForReply(IS_EDITION_UPDATER_RUNNING, messageListener);
    }

    public void invokeSetShouldDownloadPdf(boolean shouldDownloadPdf) {
        sendMessage(SET_SHOULD_DOWNLOAD_PDF, shouldDownloadPdf);
    }

    public void invokeSetShouldDownloadOnlyViaWifi(boolean shouldDownloadOnlyViaWifi) {
        sendMessage(SET_SHOULD_DOWNLOAD_ONLY_VIA_WIFI, shouldDownloadOnlyViaWifi);
    }

    public void invokeSetAuthToken(String authToken) {
        sendMessage(SET_AUTH_TOKEN, authToken);
    }

    public void invokeSetCdnUrl(String cdnUrl) {
        sendMessage(SET_CDN_URL, cdnUrl);
    }
}
