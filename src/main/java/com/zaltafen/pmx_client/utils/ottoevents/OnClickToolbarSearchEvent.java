/*
 * Search toolbar click, a distinct type reusing BaseOnClickToolbarEvent's view and edition id
 * unchanged.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

public class OnClickToolbarSearchEvent extends BaseOnClickToolbarEvent{
    public OnClickToolbarSearchEvent(View view, long editionId) {
        super(view, editionId);
    }
}
