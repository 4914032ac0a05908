/*
 * Image gallery toolbar click, a distinct type reusing BaseOnClickToolbarEvent's view and edition
 * id.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

public class OnClickToolbarImageGalleryEvent extends BaseOnClickToolbarEvent{
    public OnClickToolbarImageGalleryEvent(View view, long editionId) {
        super(view, editionId);
    }
}
