/*
 * Carries the id of the edition whose cover should open.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class OpenCoverEvent {
    public long mEditionId;

    public OpenCoverEvent(long editionId){
        mEditionId = editionId;
    }
}
