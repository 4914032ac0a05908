/*
 * Carries the id of the edition that was updated.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionUpdatedEvent {

    public long mEditionId;

    public EditionUpdatedEvent(long editionId){
        mEditionId = editionId;
    }
}
