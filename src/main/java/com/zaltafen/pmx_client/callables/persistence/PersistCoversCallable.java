/*
 * Brings stored covers in line with a received list while keeping local state. For each incoming
 * cover the shop is stored, or the stale shop is removed when the JSON has none; then the purchase
 * flag, edition URL, promotion, and last-opened date are copied from the stored cover with the
 * same edition id, and the cover is written. Only covers without a category cover relation are
 * candidates for deletion, and downloaded or promoted ones survive; deleting a cover also removes
 * its shop and bookmarks. After the whole run, an optional category selection is marked as having
 * its covers initialised.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.ShopNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Shop;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

public class PersistCoversCallable extends BasePersistDataCallable<Cover> {

    private static final String LOG_TAG = PersistCoversCallable.class.getSimpleName();

    protected CategorySelection mCategorySelection;

    public PersistCoversCallable(List<Cover> covers) {
        super(covers);
    }

    public PersistCoversCallable(List<Cover> covers, CategorySelection categorySelection) {
        super(covers);

        mCategorySelection = categorySelection;
    }

    @Override
    public List<Cover> call() throws Exception {
        // The selection is flagged only after deletion and writing have succeeded; if super.call()
        // throws, it stays uninitialised.
        List<Cover> covers = super.call();

        updateCategorySelectionIfNeeded();

        return covers;
    }

    private void updateCategorySelectionIfNeeded() {
        // The flag is set once per selection and is read by isNewCover(). Covers missing from the
        // database in this first run are not marked new, while later runs can mark them new.
        if (mCategorySelection != null && !mCategorySelection.mAreCoversInitialized) {
            mCategorySelection.mAreCoversInitialized = true;

            DatabaseHelper.updateCategorySelection(mCategorySelection);
        }
    }

    @Override
    protected RuntimeExceptionDao<Cover, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getCoversDao();
    }

    @Override
    protected void createOrUpdateData(Cover coverFromJson) {
        tryPersistShop(coverFromJson);

        trySetNonJsonFields(coverFromJson);

        super.createOrUpdateData(coverFromJson);
    }

    private void tryPersistShop(Cover coverFromJson) {
        try {
            persistShop(coverFromJson);
        } catch (DataNotInJsonException exception) {
            // DataNotInJsonException means the JSON carried no shop, so any shop stored for this
            // cover is removed; having no stored shop is fine.
            tryDeleteShop(coverFromJson);
        }
    }

    private void persistShop(Cover coverFromJson) throws DataNotInJsonException {
        Shop shop = coverFromJson.getShop();
        shop.setCover(coverFromJson);

        DatabaseHelper.createOrUpdateShop(shop);
    }

    private void tryDeleteShop(Cover cover) {
        try {
            DatabaseHelper.deleteShopOfCover(cover);
        } catch (ShopNotFoundException exception) {
            /*NOP*/
        }
    }

    private void trySetNonJsonFields(Cover coverFromJson) {
        try {
            setNonJsonFields(coverFromJson);
        } catch (CoverNotFoundException exception) {
            // No stored cover has this edition id, so there is nothing to copy and only the new
            // flag is decided.
            handleCoverNotInDatabase(coverFromJson);
        }
    }

    protected void handleCoverNotInDatabase(Cover coverFromJson) {
        coverFromJson.mIsNew = isNewCover();
    }

    protected boolean isNewCover() {
        // A cover is new only when the selection was already initialised before this run and has
        // no categories. For example, the run that first initialises a selection gives false for
        // every cover, and a later refresh of a selection without categories gives true for
        // unknown editions.
        return mCategorySelection != null && mCategorySelection.mAreCoversInitialized && !mCategorySelection
                .hasCategories();
    }

    /**
     * Some fields of the cover come not in JSON.
     * Because of this we will keep the old values from the corresponding cover in database, if such is existing.
     */
    protected void setNonJsonFields(Cover coverFromJson) throws CoverNotFoundException {
        // The lookup is by edition id, not by the cover's own id.
        Cover coverFromDb = DatabaseHelper.getCover(coverFromJson.mEditionId);

        coverFromJson.mIsPurchased = coverFromDb.mIsPurchased;
        coverFromJson.mEditionJsonUrl = coverFromDb.mEditionJsonUrl;
        coverFromJson.setPromotionElement(coverFromDb);
        // A cover already in the database is never new, whatever value the JSON gave it.
        coverFromJson.mIsNew = false;
        coverFromJson.mLastOpenedDate = coverFromDb.mLastOpenedDate;
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        // Covers still referenced by a category cover relation are left alone, even when they are
        // absent from this list.
        List<Cover> coversWithoutCategoryCoverRelation = DatabaseHelper.getCoversWithoutCategoryCoverRelation();

        super.findOldDataObjectsAndDelete(coversWithoutCategoryCoverRelation);
    }

    @Override
    protected boolean shouldKeepObjectFromDb(Cover coverFromDb, Cover coverFromJson) {
        // A stored cover is kept when its id matches, when its edition folder exists on disk, or
        // when it is promoted. With an empty incoming list no comparison runs, so even downloaded
        // or promoted covers are deleted.
        return super.shouldKeepObjectFromDb(coverFromDb, coverFromJson) || FileHelper
                .isExisting(FileHelper.getPathToEdition(coverFromDb.mEditionId)) || coverFromDb.isPromoted();
    }

    @Override
    protected void deleteDataObject(Cover cover) {
        // The shop and the bookmarks of the edition are cleared before the base class removes
        // files and the row.
        tryDeleteShop(cover);

        DatabaseHelper.deleteBookmarks(cover.mEditionId);

        super.deleteDataObject(cover);
    }
}
