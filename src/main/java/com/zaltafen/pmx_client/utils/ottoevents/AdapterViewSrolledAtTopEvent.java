/*
 * Carries no data; only the class type identifies this event.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class AdapterViewSrolledAtTopEvent {
    public AdapterViewSrolledAtTopEvent() {
    }
}
