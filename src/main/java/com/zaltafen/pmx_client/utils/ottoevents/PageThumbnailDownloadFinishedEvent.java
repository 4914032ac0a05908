/*
 * Subtype of PageDownloadedEvent with no state of its own; it only forwards the download callable
 * upward.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

public class PageThumbnailDownloadFinishedEvent extends PageDownloadedEvent {

    public PageThumbnailDownloadFinishedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
