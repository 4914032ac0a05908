/*
 * Runs as an IntentService that, on each intent handled on its worker thread, makes one attempt to
 * send the JSON from PingInformation.getAsJsonFromBackground to the server via ServerHelper; the
 * intent's contents are ignored.
 */
package com.zaltafen.pmx_client.utils.alarm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.zaltafen.pmx_client.models.PingInformation;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

public class PingServerService extends IntentService {

    private static final String LOG_TAG = PingServerService.class.getSimpleName();

    public PingServerService() {
        // The simple class name becomes the name of the service's worker thread.
        super(PingServerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        trySendPingInformationToServer();
    }

    private void trySendPingInformationToServer() {
        try {
            ServerHelper.sendPingInformationToServerIfAuthTokenAvailable(
                    PingInformation.getAsJsonFromBackground());
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, ":: trySendPingInformationToServer ::", e);
        }
    }
}
