/*
 * Carries the id of the edition whose complete download failed.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class CompleteEditionDownloadFailedEvent {

    public long mEditionId;

    public CompleteEditionDownloadFailedEvent(long editionId){
        mEditionId = editionId;
    }

}
