/*
 * Lists the kinds of content widget, from media and links to social embeds, plus UNKNOWN.
 */
package com.zaltafen.pmx_client.enums;

public enum WidgetType {
    IMAGE,
    IMAGE_CLIPPING,
    HTML,
    TEXT,
    VIDEO,
    CLASSIC,
    PAGE,
    URL_INTERN,
    URL_EXTERN,
    AUDIO,
    EMAIL,
    MAPS,
    GALLERY,
    POI,
    FACEBOOK,
    YOUTUBE,
    TWITTER,
    DEEP_LINK,
    UNKNOWN
}
