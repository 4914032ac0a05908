/*
 * Downloads one edition's JSON and saves it as an Edition. Callers set the URL, edition id and
 * metadata as plain fields before the update runs. getPersistResponseTask copies the id and
 * metadata into the PersistEditionJsonTask when the task is created, so later setter calls do not
 * reach a task already built.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistEditionJsonTask;
import com.zaltafen.pmx_client.utils.ServerHelper;

public class EditionUpdater extends BaseUpdater<Edition> {

    /**
     * Stays 0 until setEditionId is called, and it is read only when the persist task is built.
     */
    private long mEditionId;
    private String mEditionsJsonUrl;
    private EditionMetaData mEditionMetaData;

    /**
     * Creates an updater with no listener. The URL stays unset until setEditionsJsonUrl is called.
     */
    public EditionUpdater() {
        super(null);
    }

    public EditionUpdater(String editionsJsonUrl, UpdateListener<Edition> updateListener) {
        super(updateListener);
        this.mEditionsJsonUrl = editionsJsonUrl;
    }

    @Override
    protected void sendRequest() {
        // Skips the download when a request for the same edition URL is still in progress; in that
        // case this updater sends nothing.
        if (!ServerHelper.isEditionJsonRequestRunning(mEditionsJsonUrl)) {
            ServerHelper.sendEditionJsonRequest(mEditionsJsonUrl, this);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    protected BasePersistJsonResponseTask<Edition> getPersistResponseTask() {
        // Both the id and the metadata must be set before this runs, because they are copied into
        // the task at this moment.
        PersistEditionJsonTask persistEditionJsonTask = new PersistEditionJsonTask(mEditionId, this);
        persistEditionJsonTask.setEditionMetaData(mEditionMetaData);
        return persistEditionJsonTask;
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        return getEditionsJsonUrl();
    }

    public void setEditionsJsonUrl(String editionsJsonUrl) {
        this.mEditionsJsonUrl = editionsJsonUrl;
    }

    public String getEditionsJsonUrl() {
        return mEditionsJsonUrl;
    }

    public void setEditionId(long editionId) {
        this.mEditionId = editionId;
    }

    public void setEditionMetaData(EditionMetaData editionMetaData) {
        mEditionMetaData = editionMetaData;
    }
}
