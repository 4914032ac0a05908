/*
 * Fetches the places data as a PlacesContainer and plugs into BaseUpdater the same way as the
 * other updaters. sendRequest passes this updater to ServerHelper's places request,
 * getPersistResponseTask supplies the places persistence task, and getRequestUrl reads the places
 * address from ServerUrlHolder.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.PlacesContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistPlacesResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class PlacesUpdater extends BaseUpdater<PlacesContainer> {

    private static final String LOG_TAG = PlacesUpdater.class.getSimpleName();

    public PlacesUpdater(UpdateListener updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        try {
            ServerHelper.sendPlacesRequest(this);
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, " :: sendPlacesRequest :: ", e);
            // If the API is not initialised, no request is sent, and the failure goes to
            // onResponseFailed so it is not lost silently.
            onResponseFailed(e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<PlacesContainer> getPersistResponseTask() {
        // Each call builds a new persistence task bound to this updater.
        return new PersistPlacesResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        try {
            return ServerUrlHolder.getPlacesUrl();
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: getRequestUrl ::", e);
            // The checked API exception is logged and turned into a plain InstantiationException,
            // which drops the cause; only the log keeps it.
            throw new InstantiationException();
        }
    }
}
