/*
 * Fetches the article list from the server and hands its parsing and storage to BaseUpdater, with
 * List<Article> as the result type. sendRequest passes this updater to ServerHelper,
 * getPersistResponseTask supplies the article persistence task, and getRequestUrl reads the
 * articles address from ServerUrlHolder.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistArticlesResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import java.util.List;

public class ArticlesUpdater extends BaseUpdater<List<Article>> {

    private static final String LOG_TAG = ArticlesUpdater.class.getSimpleName();

    public ArticlesUpdater(final UpdateListener<List<Article>> updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        try {
            ServerHelper.sendArticlesRequest(this);
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: sendRequest ::", e);
            // Reports the uninitialised-API case through onResponseFailed instead of only logging
            // it, so the listener still learns that the update did not start.
            onResponseFailed(e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<List<Article>> getPersistResponseTask() {
        return new PersistArticlesResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        try {
            return ServerUrlHolder.getArticlesUrl();
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: getRequestUrl ::", e);
            // The ApiNotInitializedException is logged and replaced by a bare
            // InstantiationException, so callers see only the declared checked type, without the
            // original cause attached.
            throw new InstantiationException();
        }
    }
}
