/*
 * Wraps a search result list; the field is final, but the list itself is shared, not copied, and
 * stays mutable.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

import java.util.List;

public class SearchFinishedEvent {

    public final List<SearchResult> mSearchResults;

    public SearchFinishedEvent(List<SearchResult> searchResults) {
        mSearchResults = searchResults;
    }
}
