/*
 * Wraps the server's answer to a download request: an optional metadata block and a set of links
 * that includes the address of the edition JSON.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.EditionDownloadLinks;

public class EditionDownloadResponse {

    @SerializedName("metadata")
    private EditionMetaData mMetaData;

    @SerializedName("_links")
    private EditionDownloadLinks mLinks;

    /**
     * Throws when the response had no _links block at all, rather than returning null.
     */
    public String getEditionJsonUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("edition_json_url");
        }

        return mLinks.getEditionJsonUrl();
    }
    
    /**
     * When the response has no metadata, a marker object is returned, so callers check isEmpty()
     * instead of testing for null.
     */
    public EditionMetaData getMetaData() {
        return mMetaData == null ? EditionMetaData.createEmptyMetaData() : mMetaData;
    }
}
