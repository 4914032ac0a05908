/*
 * Fetches the user profile. ServerHelper.sendProfileRequest issues the request,
 * PersistProfileResponseTask parses and stores the reply, and getRequestUrl reports the base
 * server URL.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistProfileResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

public class ProfileUpdater extends BaseUpdater<Profile> {

    private static final String LOG_TAG = ProfileUpdater.class.getSimpleName();

    public ProfileUpdater(UpdateListener updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        ServerHelper.sendProfileRequest(this);
    }

    @Override
    protected BasePersistJsonResponseTask<Profile> getPersistResponseTask() {
        return new PersistProfileResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        return tryGetBaseServerUrl();
    }

    /**
     * Catches BaseServerUrlException and logs it with its own message, so getRequestUrl never
     * actually throws despite its declared InstantiationException.
     */
    private static String tryGetBaseServerUrl() {
        try {
            return ServerUrlHolder.getBaseServerUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // When the base URL is missing, callers of getRequestUrl get an empty string rather
            // than an exception.
            return "";
        }
    }
}
