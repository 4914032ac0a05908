/*
 * Immutable holder for one page index, fixed when the object is built.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class PageSelectedEvent {

    public final int mPageIndex;

    public PageSelectedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
