/*
 * Brings the relations between covers and one category selection in line with a received page,
 * matching relations by their string id rather than the numeric id. Stale relations are cleaned up
 * only when page 1 of the selection arrives; later pages only add or update relations, so they
 * never delete relations written for earlier pages.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategorySelection;

import java.util.List;

public class PersistCategoryCoverRelationsCallable extends BasePersistDataCallable<CategoryCoverRelation> {

    private CategorySelection mCategorySelection;

    public PersistCategoryCoverRelationsCallable(List<CategoryCoverRelation> categoryCoverRelations,
            CategorySelection categorySelection) {
        super(categoryCoverRelations);

        mCategorySelection = categorySelection;
    }

    @Override
    protected RuntimeExceptionDao<CategoryCoverRelation, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getCategoryCoverRelationsDao();
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        // Candidates for deletion are limited to what getCategoryCoverRelations returns for this
        // selection, and only on page 1.
        if (mCategorySelection.mCurrentPageNumber == 1) {
            List<CategoryCoverRelation> categoryCoverRelations = DatabaseHelper
                    .getCategoryCoverRelations(mCategorySelection);

            super.findOldDataObjectsAndDelete(categoryCoverRelations);
        }
    }

    @Override
    protected boolean shouldKeepObjectFromDb(CategoryCoverRelation categoryCoverRelationFromDb,
            CategoryCoverRelation categoryCoverRelationFromJson) {
        // TextUtils.equals treats two null ids as equal, so a stored relation with a null id is
        // kept when any incoming relation also has a null id.
        return TextUtils.equals(categoryCoverRelationFromDb.getIdString(),
                categoryCoverRelationFromJson.getIdString());
    }
}
