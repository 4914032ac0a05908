/*
 * Fetches the section list and plugs into BaseUpdater with List<Section> as the result type.
 * Unlike the other updaters, sendRequest builds the address itself through getRequestUrl and sends
 * a generic GET through ServerHelper. getPersistResponseTask supplies the section persistence
 * task.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistSectionsResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import java.util.List;

public class SectionsUpdater extends BaseUpdater<List<Section>> {

    private static final String LOG_TAG = SectionsUpdater.class.getSimpleName();

    public SectionsUpdater(final UpdateListener<List<Section>> updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        try {
            // getRequestUrl runs first, so an uninitialised API fails here before any request goes
            // out.
            ServerHelper.sendSimpleGetRequest(getRequestUrl(), this);
        } catch (final Exception e) {
            Log.e(LOG_TAG, ":: sendRequest ::", e);
            // Catching Exception also traps the InstantiationException thrown by getRequestUrl, so
            // a missing URL reaches onResponseFailed like any send error.
            onResponseFailed(e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<List<Section>> getPersistResponseTask() {
        return new PersistSectionsResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        try {
            return ServerUrlHolder.getSectionsUrl();
        } catch (final ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: getRequestUrl ::", e);
            throw new InstantiationException();
        }
    }
}
