/*
 * Loads the next page of covers. It reuses the selection stored by CoversUpdater but reads its
 * mNextCoversUrl field, and it saves the result through PersistNextCoversResponseTask.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistNextCoversResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;

public class NextCoversUpdater extends CoversUpdater {

    public NextCoversUpdater(CategorySelection categorySelection, UpdateListener updateListener) {
        super(categorySelection, updateListener);
    }

    @Override
    protected void sendRequest() {
        // Unlike the parent, this does no empty check, so the next-covers URL is passed to
        // ServerHelper as it is.
        ServerHelper.sendSimpleGetRequest(mCategorySelection.mNextCoversUrl, this);
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistNextCoversResponseTask(mCategorySelection, this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        return mCategorySelection.mNextCoversUrl;
    }
}
