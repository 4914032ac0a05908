/*
 * Persists promotion elements through the shared base callable. Before each element is saved, its
 * source and destination covers, when present, get their URLs filled from their JSON links, are
 * linked to the element, and are written. Cover problems are caught and logged, so the element row
 * is written even when its covers could not be updated.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

public class PersistPromotionElementsCallable extends BasePersistDataCallable<PromotionElement> {

    private static final String LOG_TAG = PersistPromotionElementsCallable.class.getSimpleName();

    public PersistPromotionElementsCallable(List<PromotionElement> promotionElements) {
        super(promotionElements);
    }

    @Override
    protected RuntimeExceptionDao<PromotionElement, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getPromotionElementsDao();
    }

    /**
     * Covers are handled first, and any error from them is swallowed inside the helper, so this
     * save always goes on to the element itself.
     */
    @Override
    protected void createOrUpdateData(PromotionElement promotionElement) {
        tryUpdateCoversWithPromotion(promotionElement);

        super.createOrUpdateData(promotionElement);
    }

    private void tryUpdateCoversWithPromotion(PromotionElement promotionElement) {
        try {
            updateCoversWithPromotionIfNeeded(promotionElement);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryUpdateCoversWithPromotion ::", e);
        }
    }

    /**
     * The source and destination covers share one try block in the caller. So an exception while
     * updating the source cover skips the destination cover for this element.
     */
    private void updateCoversWithPromotionIfNeeded(PromotionElement promotionElement) throws CoverNotFoundException, LinkNotInJsonException {
        if (promotionElement.hasSourceCover()) {
            updateCoverWithPromotion(promotionElement, promotionElement.getSourceCover());
        }

        if (promotionElement.hasDestinationCover()) {
            updateCoverWithPromotion(promotionElement, promotionElement.getDestinationCover());
        }
    }

    /**
     * URLs are taken from the cover's JSON links before the cover is linked and saved. A missing
     * link throws here, and nothing is written for that cover.
     */
    private void updateCoverWithPromotion(PromotionElement promotionElement, Cover cover) throws CoverNotFoundException, LinkNotInJsonException {
        cover.initUrlsFromJsonHalLinks();
        cover.setPromotionElement(promotionElement);

        DatabaseHelper.createOrUpdateCover(cover);
    }
}
