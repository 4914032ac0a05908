/*
 * Adds no state to DownloadEvent; it only passes the download callable to its constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

public class PageDownloadedEvent extends DownloadEvent {

    public PageDownloadedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }

}
