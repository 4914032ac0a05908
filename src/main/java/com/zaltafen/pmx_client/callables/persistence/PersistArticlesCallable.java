/*
 * Brings the articles table in line with a received list using the base flow unchanged: stored
 * articles whose id is not in the list are deleted, and all the others are written.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.Article;

import java.util.List;

public class PersistArticlesCallable extends BasePersistDataCallable<Article> {

    public PersistArticlesCallable(List<Article> articles) {
        super(articles);
    }

    @Override
    protected RuntimeExceptionDao<Article, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getArticlesDao();
    }
}
