/*
 * Carries a single SearchResult reference in a public field, assigned unchanged by the
 * constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

public class ReaderNavigationSearchItemClickEvent {

    public SearchResult mSearchResult;

    public ReaderNavigationSearchItemClickEvent(SearchResult searchResult) {
        mSearchResult = searchResult;
    }
}
