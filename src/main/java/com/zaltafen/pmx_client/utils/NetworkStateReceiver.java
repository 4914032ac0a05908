/*
 * Receives connectivity-change broadcasts and passes them on in two ways. The download manager is
 * asked to re-check its downloads asynchronously, but only once it reports ready. A
 * NetworkChangedEvent is also posted on the shared event bus for any subscriber.
 */
package com.zaltafen.pmx_client.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;

/**
 * Broadcast receiver that listen to changes in the network connection.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public NetworkStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.isReady()) {
            DownloadManager.getInstance().handleNetworkConnectionChangedAsync();
        }

        // Posted whether or not the download manager was ready.
        EventBusProvider.getInstance().post(new NetworkChangedEvent());
    }

}
