package com.zaltafen.pmx_client.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the stack widget the views of the covers on disk.
 */
public class StackWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(getApplicationContext(), intent);
    }
}
