/*
 * Carries a cover description string as a plain event object.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class CoverInfoEvent {

    public String mDescription;

    public CoverInfoEvent(String description){
        mDescription = description;
    }
}
