package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Model for _links property to get an individual Covers container via JSON.
 */
public class CoversContainerLinks {

    /** Link of self Attribute */
    @SerializedName("self")
    private JsonHalLink mSelfLink;

    /** Link of next Attribute */
    @SerializedName("next")
    private JsonHalLink mNextLink;

    /**
     * Getter for self Property
     *
     * @return The Url of self Property
     */
    public String getSelfUrl() throws LinkNotInJsonException {
        if(mSelfLink == null){
            throw new LinkNotInJsonException("self");
        }
        return mSelfLink.getUrl();
    }

    /**
     * Getter for next Property
     *
     * @return The Url of next Property
     */
    public String getNextUrl() throws LinkNotInJsonException {
        if(mNextLink == null){
            throw new LinkNotInJsonException("next");
        }
        return mNextLink.getUrl();
    }
}
