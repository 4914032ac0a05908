package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Maps the links about the SMS purchase response.
 */
public class SMSPurchaseResponseLinks {

    @SerializedName("self")
    private JsonHalLink mSelfLink;

    /**
     * The URL to the SMS verification
     *
     * @return JSON URL to verify the SMS
     */
    public String getSelfUrl() throws LinkNotInJsonException {
        if(mSelfLink == null){
            throw new LinkNotInJsonException("self");
        }
        return mSelfLink.getUrl();
    }

}
