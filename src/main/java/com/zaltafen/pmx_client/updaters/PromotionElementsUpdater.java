/*
 * Fetches promotions into a PromotionsContainer. sendRequest triggers
 * ServerHelper.sendPromotionRequest with this updater as callback. getPersistResponseTask supplies
 * the PersistPromotionElementsResponseTask that stores the elements and swipe interval.
 * getRequestUrl reads the promotion URL from ServerUrlHolder.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistPromotionElementsResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class PromotionElementsUpdater extends BaseUpdater<PromotionsContainer> {

    private static final String LOG_TAG = PromotionElementsUpdater.class.getSimpleName();

    public PromotionElementsUpdater(final UpdateListener updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        try {
            // An uninitialized API stops the request before it is sent. The error is logged and
            // nothing else happens here.
            ServerHelper.sendPromotionRequest(this);
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: sendRequest ::", e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<PromotionsContainer> getPersistResponseTask() {
        // A new task is created on each call, and every one of them reports back to this updater.
        return new PersistPromotionElementsResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        try {
            return ServerUrlHolder.getPromotionUrl();
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: getRequestUrl ::", e);
            // Rethrown as an InstantiationException so the failure fits the overridden signature;
            // the cause is only logged.
            throw new InstantiationException();
        }
    }
}
