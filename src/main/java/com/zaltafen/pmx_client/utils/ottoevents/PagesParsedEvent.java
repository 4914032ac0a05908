/*
 * Wraps a page list; the reference is stored as given, not copied.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Page;

import java.util.List;

public class PagesParsedEvent {

    public List<Page> mPages;

    public PagesParsedEvent(List<Page> pages) {
        mPages = pages;
    }
}
