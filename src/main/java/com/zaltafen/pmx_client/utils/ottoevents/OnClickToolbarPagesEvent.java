/*
 * Pages toolbar click, a distinct type that adds nothing to BaseOnClickToolbarEvent's view and
 * edition id.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

public class OnClickToolbarPagesEvent extends BaseOnClickToolbarEvent{

    public OnClickToolbarPagesEvent(View view, long editionId) {
        super(view, editionId);
    }
}
