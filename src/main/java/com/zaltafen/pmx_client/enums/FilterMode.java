package com.zaltafen.pmx_client.enums;

/**
 * This enum is being used to define which filter is active, for example the "Filter by Bookmark" filter
 */
public enum FilterMode {
    /**
     * Reordering or inserting constants shifts the ordinal() values of those after them.
     */
    DOWNLOADED, BOOKMARKS, CATEGORY_SELECTION, SEARCH_RESULTS, ALL_EDITIONS, TOPICS, ARTICLES
}
