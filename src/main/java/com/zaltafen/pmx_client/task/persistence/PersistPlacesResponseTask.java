/*
 * Parses a places container from the response and stores its mPlaces list through
 * PersistPlacesCallable.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistPlacesCallable;
import com.zaltafen.pmx_client.models.profile.PlacesContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;

public class PersistPlacesResponseTask extends BasePersistJsonResponseTask<PlacesContainer> {
    private static final String LOG_TAG = PersistPlacesResponseTask.class.getSimpleName();

    public PersistPlacesResponseTask(BaseTask.TaskListener<PlacesContainer> listener) {
        super(listener);
    }

    @Override
    protected PlacesContainer parseJson(Reader responseReader) throws Exception {
        return GsonHelper.parsePlacesContainerFromJson(responseReader);
    }

    @Override
    protected void persistJson(PlacesContainer placesContainer) {
        try {
            // Only mPlaces is handed to the callable; a failure there is logged and the parsed
            // container is still returned as the task result.
            new PersistPlacesCallable(placesContainer.mPlaces).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: persistJson :: ", e);
        }
    }
}
