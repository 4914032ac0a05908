/*
 * Brings stored categories in line with a received list and keeps each category's topic and cover
 * relations in step. Each write first stores the category's topic, linked back to the category; if
 * that fails, the stored topic is removed instead. The category is then written through
 * DatabaseHelper. Each deletion removes the category's cover relations and topic before the base
 * class removes its resources and the row.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.TopicNotFoundException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Topic;

import java.sql.SQLException;
import java.util.List;

public class PersistCategoriesCallable extends BasePersistDataCallable<Category> {

    private static final String LOG_TAG = PersistCategoriesCallable.class.getSimpleName();

    public PersistCategoriesCallable(List<Category> categories) {
        super(categories);
    }

    @Override
    protected RuntimeExceptionDao<Category, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getCategoriesDao();
    }

    @Override
    protected void createOrUpdateData(Category category) {
        // The topic is handled first, and a failure there never keeps the category itself from
        // being written.
        tryPersistTopic(category);

        DatabaseHelper.createOrUpdateCategory(category);
    }

    private void tryPersistTopic(Category category) {
        try {
            persistTopic(category);
        } catch (Exception exception) {
            tryDeleteTopic(category);
        }
    }

    private void persistTopic(Category category) throws Exception {
        Topic topic = category.getTopic();
        topic.setCategory(category);

        DatabaseHelper.createOrUpdateTopic(topic);
    }

    private void tryDeleteTopic(Category category) {
        try {
            // TopicNotFoundException means there is nothing to remove, which is an accepted
            // outcome here.
            DatabaseHelper.deleteTopic(DatabaseHelper.getTopicOfCategory(category));
        } catch (TopicNotFoundException exception) {
            /*NOP*/
        }
    }

    @Override
    protected void deleteDataObject(Category categoryFromDb) {
        // Dependent rows are removed before the category row itself.
        tryDeleteCategoryCoverRelation(categoryFromDb);
        tryDeleteTopic(categoryFromDb);

        super.deleteDataObject(categoryFromDb);
    }

    private void tryDeleteCategoryCoverRelation(Category categoryFromDb) {
        try {
            DatabaseHelper.deleteCategoryCoverRelation(categoryFromDb);
        } catch (SQLException exception) {
            Log.e(LOG_TAG, ":: tryDeleteCategoryCoverRelation ::", exception);
        }
    }

}
