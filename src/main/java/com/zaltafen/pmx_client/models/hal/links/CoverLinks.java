package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Model for _links property to get an individual cover via JSON.
 */
public class CoverLinks {

    /** Link to cover provided in JSON */
    @SerializedName("cover")
    private JsonHalLink mCoverLink;

    /** Link to uncut cover provided in JSON */
    @SerializedName("cover_uncut")
    private JsonHalLink mCoverUncutLink;

    /** Link to the self json page provided in JSON */
    @SerializedName("self")
    private JsonHalLink mSelfLink;

    /** Link to database provided in JSON */
    @SerializedName("database_url")
    private JsonHalLink mEditionRequestLink;

    /** Link to pdf provided in JSON */
    @SerializedName("pdf_url")
    private JsonHalLink mPdfLink;

    /**
     * The URL to the picture of the cover
     *
     * @return JSON URL to the picture of the cover
     */
    public String getCoverUrl() throws LinkNotInJsonException {

        if(mCoverLink == null){
            throw new LinkNotInJsonException("cover");
        }
        return mCoverLink.getUrl();
    }

    /**
     * The URL to the picture of the uncut cover
     *
     * @return JSON URL to the picture of the uncut cover
     */
    public String getCoverUncutUrl() throws LinkNotInJsonException {

        if(mCoverUncutLink == null){
            throw new LinkNotInJsonException("cover_uncut");
        }
        return mCoverUncutLink.getUrl();
    }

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
     * The URL to the request database
     *
     * @return JSON URL to database
     */
    public String getEditionRequestUrl() throws LinkNotInJsonException {

        if(mEditionRequestLink == null){
            throw new LinkNotInJsonException("edition_request_url");
        }
        return mEditionRequestLink.getUrl();
    }

    /**
     * The URL to the pdf
     *
     * @return JSON URL to pdf
     */
    public String getPdfUrl() throws LinkNotInJsonException {

        if(mPdfLink == null){
            throw new LinkNotInJsonException("pdf_url");
        }
        return mPdfLink.getUrl();
    }
}
