/*
 * Sharing toolbar click, a distinct type that only reuses BaseOnClickToolbarEvent's view and
 * edition id.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

public class OnClickToolbarSharingEvent extends BaseOnClickToolbarEvent {
    public OnClickToolbarSharingEvent(View view, long editionId) {
        super(view, editionId);
    }
}
