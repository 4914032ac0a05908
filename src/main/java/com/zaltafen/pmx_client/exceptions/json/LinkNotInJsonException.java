/*
 * Subclass for a missing URL, whose message points callers to the ApiUrls object in preferences
 * instead.
 */
package com.zaltafen.pmx_client.exceptions.json;

public class LinkNotInJsonException extends DataNotInJsonException {

    public LinkNotInJsonException(String type) {
        super(type + " url -> if you want to use the required url, use the ApiUrls object from preferences instead");
    }
}
