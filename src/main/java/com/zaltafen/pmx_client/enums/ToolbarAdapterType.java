/*
 * Names five toolbar adapter kinds: page, image, bookmark, search, sharing.
 */
package com.zaltafen.pmx_client.enums;

public enum ToolbarAdapterType {
    PAGE, IMAGE, BOOKMARK, SEARCH, SHARING
}
