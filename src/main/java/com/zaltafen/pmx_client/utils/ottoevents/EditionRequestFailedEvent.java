/*
 * Carries the message describing a failed edition request.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionRequestFailedEvent {

    public String mMessage;

    public EditionRequestFailedEvent(String message){
        mMessage = message;
    }
}
