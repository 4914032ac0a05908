/*
 * Signals a Facebook share request; it carries no data.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class FacebookShareEvent {
    public FacebookShareEvent(){
    }

}
