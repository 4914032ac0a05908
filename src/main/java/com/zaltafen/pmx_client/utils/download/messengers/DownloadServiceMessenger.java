/*
 * Service-side sender of status messages, using codes 1000 to 1016 that DownloadManager turns into
 * bus events. Most methods send one message carrying an edition id, an error text, an edition or a
 * download callable, or no data at all. A parsed edition is split up, so no single message carries
 * the edition together with all its pages and widgets.
 */
package com.zaltafen.pmx_client.utils.download.messengers;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

public class DownloadServiceMessenger extends BaseDownloadMessenger {
    public static final int MESSAGE_RECEIVER_REGISTERED = 1000;
    public static final int EDITION_DID_NOT_CHANGE = 1001;
    public static final int EDITION_PARSED = 1002;
    public static final int PAGES_PARSED = 1003;
    public static final int EDITION_PERSISTING_FAILED = 1004;
    public static final int PAGE_THUMBNAIL_DOWNLOAD_FINISHED = 1005;
    public static final int PAGE_DOWNLOAD_FINISHED = 1006;
    public static final int WIDGET_DOWNLOAD_FINISHED = 1007;
    public static final int WIDGET_DOWNLOAD_FAILED = 1008;
    public static final int EDITION_DOWNLOAD_FINISHED = 1009;
    public static final int EDITION_REQUEST_FAILED = 1010;
    public static final int EDITION_DOWNLOAD_INITIALIZED = 1011;
    public static final int EDITION_DOWNLOAD_FAILED = 1012;
    public static final int EDITION_UPDATED = 1013;
    public static final int EDITION_DOWNLOAD_CANCELLED = 1014;
    public static final int COMPLETE_EDITION_DOWNLOAD_STARTED = 1015;
    public static final int COMPLETE_EDITION_DOWNLOAD_FAILED = 1016;

    public void invokeMessageReceiverRegistered() {
        sendMessage(MESSAGE_RECEIVER_REGISTERED);
    }

    public void invokeEditionDidNotChange(Edition edition) {
        sendMessage(EDITION_DID_NOT_CHANGE, edition);
    }

    public void invokeEditionParsed(Edition edition) {
        // The edition goes first without its pages, then the pages follow in separate PAGES_PARSED
        // messages, so the client gets the edition data before any page batch.
        sendMessage(EDITION_PARSED, edition.createCopyWithoutPages());
        sendPagesParsedMessages(edition);
    }

    private void sendPagesParsedMessages(Edition edition) {
        // For example, 600 pages give three messages of 250, 250 and 100 pages; an edition with no
        // pages sends no PAGES_PARSED message at all.
        final int MAX_PAGES_PER_SEGMENT = 250;
        List<List<Page>> pages = ListUtils.partition(edition.getPages(), MAX_PAGES_PER_SEGMENT);

        for (List<Page> pageSegment : pages) {
            sendMessage(PAGES_PARSED, convertToPagesWithoutWidgets(pageSegment));
        }
    }

    /**
     * Returns an ArrayList, not the partition's List, so createDataBundle stores it with
     * putParcelableArrayList; a plain List would match none of its type checks. Each page is
     * replaced by its copy without widgets.
     */
    private ArrayList<Page> convertToPagesWithoutWidgets(List<Page> pages) {
        ArrayList<Page> result = new ArrayList<>();
        for (Page page : pages) {
            result.add(page.createCopyWithoutWidgets());
        }

        return result;
    }

    public void invokeEditionPersistingFailed() {
        sendMessage(EDITION_PERSISTING_FAILED);
    }

    public void invokeEditionRequestFailed(String errorMessage) {
        sendMessage(EDITION_REQUEST_FAILED, errorMessage);
    }

    public void invokeEditionDownloadInitialized(long editionId) {
        sendMessage(EDITION_DOWNLOAD_INITIALIZED, editionId);
    }

    /**
     * The callable is the bundle value, so only a Parcelable callable reaches the client, which
     * then checks the exact subclass it expects for this code.
     */
    public void invokePageThumbnailDownloadFinished(DownloadCallable downloadCallable) {
        sendMessage(PAGE_THUMBNAIL_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokePageDownloadFinished(DownloadCallable downloadCallable) {
        sendMessage(PAGE_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokeWidgetDownloadFinished(DownloadCallable downloadCallable) {
        sendMessage(WIDGET_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokeWidgetDownloadFailed(DownloadCallable downloadCallable) {
        sendMessage(WIDGET_DOWNLOAD_FAILED, downloadCallable);
    }

    public void invokeEditionDownloadFinished(long editionId) {
        sendMessage(EDITION_DOWNLOAD_FINISHED, editionId);
    }

    public void invokeEditionDownloadFailed() {
        sendMessage(EDITION_DOWNLOAD_FAILED);
    }

    public void invokeEditionUpdated(long editionId) {
        sendMessage(EDITION_UPDATED, editionId);
    }

    public void invokeEditionDownloadCancelled() {
        sendMessage(EDITION_DOWNLOAD_CANCELLED);
    }

    public void invokeCompleteEditionDownloadStarted() {
        sendMessage(COMPLETE_EDITION_DOWNLOAD_STARTED);
    }

    public void invokeCompleteEditionDownloadFailed(long editionId) {
        sendMessage(COMPLETE_EDITION_DOWNLOAD_FAILED, editionId);
    }
}
