/*
 * Adds no state to DownloadEvent; the constructor only forwards the callable task.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

public class WidgetDownloadFailedEvent extends DownloadEvent {

    public WidgetDownloadFailedEvent(DownloadCallable task) {
        super(task);
    }
}
