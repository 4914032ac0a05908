/*
 * Parses a covers page response and saves it for one CategorySelection: first the selection's
 * paging state and next-page link, then the links between categories and covers, then the covers
 * themselves. Each of the three steps catches and logs its own failure, so a later step still runs
 * after an earlier one fails. Each cover is linked to every category it names and to each of that
 * category's parents, with duplicates dropped. Subclasses change only the cover-saving step,
 * through tryPersistCovers.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistCategoryCoverRelationsCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistCoversCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class PersistCoversResponseTask extends BasePersistJsonResponseTask<CoversContainer> {
    private static final String LOG_TAG = PersistCoversResponseTask.class.getSimpleName();

    /**
     * Changed in place: its page fields and next URL are overwritten from each response before it
     * is saved.
     */
    protected CategorySelection mCategorySelection;

    public PersistCoversResponseTask(CategorySelection categorySelection, BaseTask.TaskListener<CoversContainer> listener) {
        super(listener);
        mCategorySelection = categorySelection;
    }

    @Override
    protected CoversContainer parseJson(Reader responseReader) throws Exception {
        return GsonHelper.parseCoversContainerFromReader(responseReader);
    }

    @Override
    protected void persistJson(CoversContainer coversContainer) {
        updateCategorySelection(coversContainer);
        tryPersistCategoryCoverRelations(coversContainer);
        tryPersistCovers(coversContainer);
    }

    private void updateCategorySelection(CoversContainer coversContainer) {
        mCategorySelection.mCurrentPageNumber = coversContainer.mCurrentPageNumber;
        mCategorySelection.mTotalPages = coversContainer.mTotalPages;
        trySetNextCoversUrlToCategorySelection(coversContainer);
        // Saved after the page fields and link are set, so the stored selection holds this
        // response's page number and page total.
        DatabaseHelper.createOrUpdateCategorySelection(mCategorySelection);
    }

    private void trySetNextCoversUrlToCategorySelection(CoversContainer coversContainer) {
        try {
            // With no next link in the JSON, mNextCoversUrl keeps the value it held before.
            mCategorySelection.mNextCoversUrl = coversContainer.getNextUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetNextCoversUrlToCategorySelection ::", e);
        }
    }

    private void tryPersistCategoryCoverRelations(CoversContainer coversContainer) {
        try {
            new PersistCategoryCoverRelationsCallable(getCategoryCoverRelations(coversContainer.getCovers()), mCategorySelection).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: tryPersistCategoryCoverRelations :: ", e);
        }
    }

    private List<CategoryCoverRelation> getCategoryCoverRelations(List<Cover> covers) {
        List<CategoryCoverRelation> categoryCoverRelations = new ArrayList<CategoryCoverRelation>();
        for (Cover cover : covers) {
            List<Long> categoryIds = cover.getCategoryIdsFromJson();
            for (long categoryId : categoryIds) {
                // For a cover naming category 7, this list is 7's parent ids from the database
                // followed by 7, and one relation per entry is built for that cover.
                List<Long> categoryAndParentIds = getCategoryAndParentIds(categoryId);
                for (long categoryAndParentId : categoryAndParentIds) {
                    CategoryCoverRelation relation = new CategoryCoverRelation(mCategorySelection.getId(), categoryAndParentId, cover.getId());
                    // Duplicates occur when two categories of one cover share a parent; they are
                    // found by comparing getIdString values in a linear scan.
                    if (!isContained(categoryCoverRelations, relation)) {
                        categoryCoverRelations.add(relation);
                    }
                }
            }
        }
        return categoryCoverRelations;
    }

    private List<Long> getCategoryAndParentIds(long categoryId) {
        List<Long> categoryParentIds = DatabaseHelper.getCategoryParentIds(categoryId);
        // The category's own id is appended after its parents, to the list the database helper
        // returned.
        categoryParentIds.add(categoryId);
        return categoryParentIds;
    }

    private boolean isContained(List<CategoryCoverRelation> relations, CategoryCoverRelation relation) {
        boolean isContained = false;
        for (CategoryCoverRelation tmpRelation : relations) {
            if (TextUtils.equals(tmpRelation.getIdString(), relation.getIdString())) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    protected void tryPersistCovers(CoversContainer coversContainer) {
        try {
            new PersistCoversCallable(coversContainer.getCovers(), mCategorySelection).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistCategoryCovers ::", e);
        }
    }

    @Override
    public void cancel() {
        // Cancelling is not supported for this task.
    }
}
