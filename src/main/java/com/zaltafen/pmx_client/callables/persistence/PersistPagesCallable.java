/*
 * Stores an edition's pages through the shared persistence base. Each incoming page gets its
 * edition id and list position, then its widgets are saved, and only then the page row itself.
 * Cleanup of stale rows only looks at pages already stored for the same edition. A stored page
 * counts as current only if its JPG and PDF URLs also match the incoming page.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Page;

import java.util.List;

public class PersistPagesCallable extends BasePersistDataCallable<Page> {

    private static final String LOG_TAG = PersistPagesCallable.class.getSimpleName();

    /**
     * Edition that every page in this batch belongs to. It is used both to stamp each page and to
     * limit which stored pages can be deleted.
     */
    private long mEditionId;

    public PersistPagesCallable(List<Page> pages, long editionId) {
        super(pages);
        mEditionId = editionId;
    }

    @Override
    protected RuntimeExceptionDao<Page, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getPagesDao();
    }

    @Override
    protected void createOrUpdateData(Page page, int index) {
        // Set additional information
        page.setEditionId(mEditionId);
        page.mIndex = index;

        // Persist widgets of this page
        tryPersistWidgets(page);

        // Persist the given page
        super.createOrUpdateData(page);
    }

    /**
     * Widget errors are caught and logged, so the page row is still written when its widgets fail.
     * The widgets are keyed by page.mId as the page carries it.
     */
    private void tryPersistWidgets(Page page) {
        try {
            new PersistWidgetsCallable(page.getWidgets(), page.mId).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistWidgets ::" + e, e);
        }
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        List<Page> pagesFromDb = DatabaseHelper.getPagesOfEdition(mEditionId);

        super.findOldDataObjectsAndDelete(pagesFromDb);
    }

    /**
     * A change in either URL makes this return false for that stored page, even when the base
     * check alone would keep it.
     */
    @Override
    protected boolean shouldKeepObjectFromDb(Page pageFromDb, Page pageFromJson) {
        return super.shouldKeepObjectFromDb(pageFromDb, pageFromJson)
                && TextUtils.equals(pageFromDb.mJpgUrl, pageFromJson.mJpgUrl)
                && TextUtils.equals(pageFromDb.mPdfUrl, pageFromJson.mPdfUrl);
    }
}
