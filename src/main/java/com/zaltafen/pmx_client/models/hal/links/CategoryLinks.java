package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Model for _links property to get an individual Category container via JSON.
 */
public class CategoryLinks {

    /** Link of covers property Attribute */
    @SerializedName("editions")
    private JsonHalLink mCoversLink;

    /** Link of next covers property Attribute */
    @SerializedName("next")
    private JsonHalLink mNextCoversLink;

    /** Link of image property Attribute */
    @SerializedName("cover")
    private JsonHalLink mImageLink;

    /**
     * Getter for covers Property
     *
     * @return The Url of covers Property
     */
    public String getCoversUrl() throws LinkNotInJsonException {
        if(mCoversLink == null){
            throw new LinkNotInJsonException("cover");
        }
        return mCoversLink.getUrl();
    }

    /**
     * Getter for next_covers Property
     *
     * @return The Url of next covers Property
     */
    public String getNextCoversUrl() throws LinkNotInJsonException {
        if(mNextCoversLink == null){
            throw new LinkNotInJsonException("next_cover");
        }
        return mNextCoversLink.getUrl();
    }

    /**
     * Getter for image Property
     *
     * @return The Url of image Property
     */
    public String getImageUrl() throws LinkNotInJsonException {
        if(mImageLink == null){
            throw new LinkNotInJsonException("image");
        }
        return mImageLink.getUrl();
    }

}
