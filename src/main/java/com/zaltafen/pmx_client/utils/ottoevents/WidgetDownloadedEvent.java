/*
 * Adds no state to DownloadEvent; the constructor only forwards the download callable.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

public class WidgetDownloadedEvent extends DownloadEvent {

    public WidgetDownloadedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
