/*
 * Loads covers for one CategorySelection. The request goes to the selection's covers URL, and the
 * response is handed to a PersistCoversResponseTask that also receives the selection.
 */
package com.zaltafen.pmx_client.updaters;

import android.text.TextUtils;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistCoversResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;

public class CoversUpdater extends BaseUpdater<CoversContainer> {

    /**
     * The NextCoversUpdater subclass also reads this selection.
     */
    protected CategorySelection mCategorySelection;

    public CoversUpdater(CategorySelection categorySelection, UpdateListener updateListener) {
        super(updateListener);
        mCategorySelection = categorySelection;
    }

    @Override
    protected void sendRequest() {
        String coversUrl = mCategorySelection.getCoversUrl();
        // A null or empty covers URL means nothing is sent and no callback is triggered from here.
        if (!TextUtils.isEmpty(coversUrl)) {
            ServerHelper.sendSimpleGetRequest(coversUrl, this);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistCoversResponseTask(mCategorySelection, this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        // Unlike sendRequest, this returns the URL without checking it, so the value can be null
        // or empty.
        return mCategorySelection.getCoversUrl();
    }
}
