/*
 * Persists one store's subscriptions through the shared base callable and logs how many arrived
 * and for which store. The store-type code is kept so that deleting stale subscriptions only
 * considers stored rows of that same store. Batches for different stores can then be saved one
 * after another without removing each other's rows.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.util.List;

public class PersistSubscriptionsCallable extends BasePersistDataCallable<Subscription> {

    /**
     * Store code: 0, 1 and 2 are the values PersistUserCallable passes for Google, Amazon and
     * other stores.
     */
    private int mStoreType;

    public PersistSubscriptionsCallable(List<Subscription> subscriptions, int storeType) {
        super(subscriptions);

        mStoreType = storeType;

        printToLog(subscriptions, storeType);
    }

    /**
     * A null list is logged as 0 subscriptions instead of failing in the constructor.
     */
    private void printToLog(List<Subscription> subscriptions, int storeType) {
        int subscriptionsSize = 0;
        if (subscriptions != null) {
            subscriptionsSize = subscriptions.size();
        }

        String storeTypeName = getStoreTypeName(storeType);

        DebugLogger.i(":: Persist " + subscriptionsSize + " subscriptions of type: " + storeTypeName + "");
    }

    /**
     * Any code other than 0, 1 or 2 is not rejected. It only gets the fallback label in the log
     * line.
     */
    private String getStoreTypeName(int storeType) {
        String storeTypeName;
        switch (storeType) {
            case 0:
                storeTypeName = "Google";
                break;
            case 1:
                storeTypeName = "Amazon";
                break;
            case 2:
                storeTypeName = "Other";
                break;
            default:
                storeTypeName = "No expected store type";
                break;
        }

        return storeTypeName;
    }

    @Override
    protected RuntimeExceptionDao<Subscription, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getSubscriptionsDao();
    }

    /**
     * Only subscriptions of this store type are read back, so a Google batch can never delete
     * Amazon or other-store rows.
     */
    @Override
    protected void findOldDataObjectsAndDelete() {
        List<Subscription> subscriptionsFromDb = DatabaseHelper.getUserSubscriptionsOfStoreType(mStoreType);

        super.findOldDataObjectsAndDelete(subscriptionsFromDb);
    }
}
