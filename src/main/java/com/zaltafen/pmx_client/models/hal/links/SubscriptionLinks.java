package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Model for _links property to get an individual Subscription via JSON.
 */
public class SubscriptionLinks{

    /** Link to the self JSON subscription */
    @SerializedName("self")
    private JsonHalLink mSelfLink;

    /** Link to cancellation provided in JSON */
    @SerializedName("cancellation")
    private JsonHalLink mCancellationLink;

    /**
     * The URL to the self JSON
     *
     * @return JSON URL to self JSON
     */
    public String getSelfUrl() throws LinkNotInJsonException {
        if(mSelfLink == null){
            throw new LinkNotInJsonException("self");
        }
        return mSelfLink.getUrl();
    }

    /**
     * The URL to the cancellation link
     *
     * @return JSON URL to cancellation
     */
    public String getCancellationUrl() throws LinkNotInJsonException {
        if(mCancellationLink == null){
            throw new LinkNotInJsonException("cancellation");
        }
        return mCancellationLink.getUrl();
    }
}
