/*
 * Carries a single Bookmark reference in a public, mutable field set by the constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.Bookmark;

public class ReaderNavigationBookmarkItemClickEvent {

    public Bookmark mBookmark;

    public ReaderNavigationBookmarkItemClickEvent(Bookmark bookmark) {
        mBookmark = bookmark;
    }
}
