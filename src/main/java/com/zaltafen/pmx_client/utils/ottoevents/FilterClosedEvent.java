/*
 * Signals that the filter was closed; it carries no data.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class FilterClosedEvent {

    public FilterClosedEvent() {
    }
}
