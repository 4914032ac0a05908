/*
 * Handles a later covers page like PersistCoversResponseTask, updating the selection's paging
 * state and category links, but saves the covers through PersistNextCoversCallable instead of
 * PersistCoversCallable.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;

public class PersistNextCoversResponseTask extends PersistCoversResponseTask {
    private static final String LOG_TAG = PersistNextCoversResponseTask.class.getSimpleName();

    public PersistNextCoversResponseTask(CategorySelection categorySelection, BaseTask.TaskListener<CoversContainer> listener) {
        super(categorySelection, listener);
    }

    @Override
    protected void tryPersistCovers(CoversContainer coversContainer) {
        try {
            // A failure is logged and not rethrown, matching the other persistence steps.
            new PersistNextCoversCallable(coversContainer.getCovers(), mCategorySelection).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistNextCovers ::", e);
        }
    }
}
