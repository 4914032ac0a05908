/*
 * Carries one int page index; no range check is made here.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class ReaderNavigationPageItemClickEvent {

    public int mPageIndex;

    public ReaderNavigationPageItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
