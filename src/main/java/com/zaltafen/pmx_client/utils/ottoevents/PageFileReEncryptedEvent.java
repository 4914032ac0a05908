/*
 * Carries one page id as a long in a public field.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class PageFileReEncryptedEvent {

    public long mPageId;

    public PageFileReEncryptedEvent(long pageId) {
        mPageId = pageId;
    }
}
