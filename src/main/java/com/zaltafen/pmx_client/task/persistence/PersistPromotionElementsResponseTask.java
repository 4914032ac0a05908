/*
 * Parses a promotions JSON response into a PromotionsContainer and saves it in two steps. The
 * promotion element list goes to PersistPromotionElementsCallable, and then the swipe interval is
 * written to preferences. BasePersistJsonResponseTask calls parseJson and persistJson as hooks,
 * and the listener is passed through to it.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistPromotionElementsCallable;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import java.io.Reader;
import java.util.List;

public class PersistPromotionElementsResponseTask extends BasePersistJsonResponseTask<PromotionsContainer> {

    private static final String LOG_TAG = PersistPromotionElementsResponseTask.class.getSimpleName();

    public PersistPromotionElementsResponseTask(final BaseTask.TaskListener<PromotionsContainer> listener) {
        super(listener);
    }

    @Override
    protected PromotionsContainer parseJson(final Reader responseReader) throws Exception {
        return GsonHelper.parsePromotionsContainerFromReader(responseReader);
    }

    @Override
    protected void persistJson(final PromotionsContainer promotionContainer) {
        // If saving the elements fails, tryPersistPromotionElements logs the error, and the swipe
        // interval is still stored afterwards.
        tryPersistPromotionElements(promotionContainer.getPromotionElements());
        // Swipe interval arrives in seconds, preferences store milliseconds
        PreferencesHelper.setPromotionsSwipeInterval(promotionContainer.mSwipeInterval * 1000);
    }

    /**
     * Runs the callable on the calling thread and catches any exception. The exception is only
     * logged, so persistJson always goes on to the preference write.
     */
    private void tryPersistPromotionElements(final List<PromotionElement> promotionElements) {
        try {
            new PersistPromotionElementsCallable(promotionElements).call();

        } catch (final Exception e) {
            Log.e(LOG_TAG, ":: tryPersistPromotionElements ::", e);
        }
    }
}
