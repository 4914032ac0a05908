/*
 * Bookmarks toolbar click, a distinct type that only reuses BaseOnClickToolbarEvent's view and
 * edition id.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

public class OnClickToolbarBookmarksEvent extends BaseOnClickToolbarEvent {
    public OnClickToolbarBookmarksEvent(View view, long editionId) {
        super(view, editionId);
    }
}
