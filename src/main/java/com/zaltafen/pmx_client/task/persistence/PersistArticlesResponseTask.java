/*
 * Parses an articles channel response into its article list and stores that list through
 * PersistArticlesCallable, following the base task's parse, notify and persist order.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistArticlesCallable;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.List;

public class PersistArticlesResponseTask extends BasePersistJsonResponseTask<List<Article>> {
    private static final String LOG_TAG = PersistArticlesResponseTask.class.getSimpleName();

    public PersistArticlesResponseTask(BaseTask.TaskListener<List<Article>> listener) {
        super(listener);
    }

    @Override
    protected List<Article> parseJson(Reader responseReader) throws Exception {
        return GsonHelper.parseArticlesChannelFromJson(responseReader).getArticles();
    }

    @Override
    protected void persistJson(List<Article> list) {
        // A persistence failure is only logged, so the parsed list is still the task result and no
        // exception is recorded for it.
        try {
            new PersistArticlesCallable(list).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: persistResponse :: ", e);
        }
    }
}
