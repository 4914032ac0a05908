/*
 * Parses a sections JSON response, unwraps the sections container to its list, and saves that list
 * through PersistSectionsCallable. BasePersistJsonResponseTask calls both of these steps as hooks.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistSectionsCallable;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.List;

public class PersistSectionsResponseTask extends BasePersistJsonResponseTask<List<Section>> {

    private static final String LOG_TAG = PersistSectionsResponseTask.class.getSimpleName();

    public PersistSectionsResponseTask(final BaseTask.TaskListener<List<Section>> listener) {
        super(listener);
    }

    @Override
    protected List<Section> parseJson(final Reader responseReader) throws Exception {
        // Parse failures are thrown to the caller, while persistence failures below are only
        // logged.
        return GsonHelper.parseSectionsContainerFromJson(responseReader).getSections();
    }

    @Override
    protected void persistJson(final List<Section> sections) {
        // The callable runs directly on the current thread. Any exception is logged and swallowed,
        // so no error leaves persistJson.
        try {
            new PersistSectionsCallable(sections).call();
        } catch (final Exception e) {
            Log.e(LOG_TAG, " :: persistResponse :: ", e);
        }
    }
}
