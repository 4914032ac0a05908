/*
 * Persists a further batch of covers without deleting anything stored, and never marks covers that
 * are missing from the database as new. Shop handling, copying of stored fields and selection
 * flagging come unchanged from PersistCoversCallable.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

public class PersistNextCoversCallable extends PersistCoversCallable {

    public PersistNextCoversCallable(List<Cover> covers) {
        super(covers);
    }

    public PersistNextCoversCallable(List<Cover> covers, CategorySelection categorySelection) {
        super(covers, categorySelection);
    }

    @Override
    protected void handleCoverNotInDatabase(Cover coverFromJson) {
        // This overrides the selection-based rule, so covers from this batch are never flagged
        // new.
        coverFromJson.mIsNew = false;
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        /*NOP*/
    }
}
