/*
 * Carries the id of the edition whose download finished.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionDownloadFinishedEvent {

    public long mEditionId;

    public EditionDownloadFinishedEvent(long editionId){
        mEditionId = editionId;
    }
}
