/*
 * Signals a cancelled edition download; it carries no data.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionDownloadCancelledEvent {

    public EditionDownloadCancelledEvent(){

    }
}
