package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Model for _links property to download the json edition.
 */
public class EditionDownloadLinks {

    /** The link to obtain the edition json */
    @SerializedName("db")
    private JsonHalLink mEditionJsonLink;

    /**
     * The URL to the edition database
     *
     * @return JSON URL to the database
     */
    public String getEditionJsonUrl() throws LinkNotInJsonException {
        if(mEditionJsonLink == null){
            throw  new LinkNotInJsonException("edition_json_url");
        }
        return mEditionJsonLink.getUrl();
    }

}
