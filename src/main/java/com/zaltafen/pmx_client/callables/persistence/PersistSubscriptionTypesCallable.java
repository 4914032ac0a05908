/*
 * Persists subscription types through the shared base callable. Each type first has its category
 * ids updated through DatabaseHelper before its own row is written.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.List;

public class PersistSubscriptionTypesCallable extends BasePersistDataCallable<SubscriptionType> {

    public PersistSubscriptionTypesCallable(List<SubscriptionType> subscriptionTypes) {
        super(subscriptionTypes);
    }

    @Override
    protected RuntimeExceptionDao<SubscriptionType, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getSubscriptionTypesDao();
    }

    /**
     * This step has no try block, so any exception from the category update propagates, and this
     * type is not saved.
     */
    @Override
    protected void createOrUpdateData(SubscriptionType subscriptionType) {
        DatabaseHelper.updateCategoryIdsOfSubscriptionType(subscriptionType);

        super.createOrUpdateData(subscriptionType);
    }
}
