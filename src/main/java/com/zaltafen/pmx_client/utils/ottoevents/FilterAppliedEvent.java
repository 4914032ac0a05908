/*
 * Carries the applied FilterParams in a final field, fixed once constructed.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.FilterParams;

public class FilterAppliedEvent {

    public final FilterParams mFilterParams;

    public FilterAppliedEvent(FilterParams filterParams) {
        this.mFilterParams = filterParams;
    }
}
