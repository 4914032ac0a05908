/*
 * Checked exception for a missing bookmark; the no-argument form means the current bookmark is
 * null, the other names the page id.
 */
package com.zaltafen.pmx_client.exceptions;

import com.zaltafen.pmx_client.models.edition.Page;

public class BookmarkNotFoundException extends Exception {

    public BookmarkNotFoundException() {
        super("Current bookmark is null");
    }

    public BookmarkNotFoundException(Page page) {
        super("No bookmark found at page with id " + page.mId);
    }
}
