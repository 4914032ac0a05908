/*
 * Callback handed each widget once its download has finished.
 */
package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.models.edition.Widget;

public interface DownloadListener {
    void onWidgetDownloaded(Widget widget);
}
