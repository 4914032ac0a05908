/*
 * Parses an edition from a response reader, stamps it with the constructor's edition id and the
 * metadata's text-mode flag, then links every page and widget back to that edition. Pages and the
 * edition row are then written in one database transaction. setEditionMetaData must be called
 * before parsing, because parseJson reads the metadata without a null check.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.zaltafen.pmx_client.callables.persistence.PersistPagesCallable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.List;

public class PersistEditionJsonTask extends BasePersistJsonResponseTask<Edition> {
    private long mEditionId;
    private PersistPagesCallable mPersistPagesCallable;
    private EditionMetaData mEditionMetaData;

    public PersistEditionJsonTask(long editionId, BaseTask.TaskListener<Edition> listener) {
        super(listener);
        mEditionId = editionId;
    }

    @Override
    protected Edition parseJson(Reader responseReader) throws Exception {
        Edition edition = GsonHelper.parseEditionFromReader(responseReader);
        // The id is set before linking, because pages and widgets copy edition.mId.
        edition.mId = mEditionId;
        edition.mIsTextModeEnabled = mEditionMetaData.mIsTextModeEnabled;
        setEditionToPagesAndWidgets(edition);
        return edition;
    }

    private void setEditionToPagesAndWidgets(Edition edition) {
        List<Page> pages = edition.getPages();
        int pageSize = pages.size();
        for (int i = 0; i < pageSize; i++) {
            Page page = pages.get(i);
            page.setEditionId(edition.mId);
            page.setIsPdfSupported(edition.isPdfSupported());
            // The index is the page's position in the parsed list, so the third page gets 2.
            page.mIndex = i;
            List<Widget> widgets = page.getWidgets();
            for (Widget widget : widgets) {
                // Uses page.mId as the parser left it; this loop never changes it.
                widget.setPageId(page.mId);
                widget.setEditionId(edition.mId);
            }
        }
    }

    @Override
    protected void persistJson(Edition edition) {
        SQLiteDatabase database = DatabaseAdapter.getInstance().getWriteableDatabase();
        database.beginTransaction();
        try {
            // Page failures are caught and logged inside tryPersistPages, so the edition row is
            // still written and the transaction still commits.
            tryPersistPages(edition);
            DatabaseHelper.createOrUpdateEditionWithCurrentPage(edition);
            database.setTransactionSuccessful();
        } finally {
            // If createOrUpdateEditionWithCurrentPage throws, the success flag is never set and
            // this call rolls the transaction back.
            database.endTransaction();
        }
    }

    private void tryPersistPages(Edition edition) {
        try {
            mPersistPagesCallable = new PersistPagesCallable(edition.getPages(), edition.mId);
            mPersistPagesCallable.call();
        } catch (Exception e) {
            logException(":: tryPersistPages ::", e);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The callable exists only once tryPersistPages has run, so an earlier cancel stops just
        // the base task.
        if (mPersistPagesCallable != null) {
            mPersistPagesCallable.cancel();
        }
    }

    public void setEditionMetaData(EditionMetaData editionMetaData) {
        this.mEditionMetaData = editionMetaData;
    }
}
