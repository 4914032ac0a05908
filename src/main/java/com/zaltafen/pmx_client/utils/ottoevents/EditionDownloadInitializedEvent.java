/*
 * Carries the id of the edition whose download was initialized.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionDownloadInitializedEvent {

    public long mEditionId;

    public EditionDownloadInitializedEvent(long editionId){
        mEditionId = editionId;
    }

}
