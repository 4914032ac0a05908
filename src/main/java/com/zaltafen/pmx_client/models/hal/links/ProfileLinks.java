package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Model for _links property of a profile
 */
public class ProfileLinks {

    /** Link of icon */
    @SerializedName("icon")
    private JsonHalLink mIconLink;

    /** Link of editions */
    @SerializedName("editions")
    private JsonHalLink mCoversLink;

    /** Link of vouchers */
    @SerializedName("vouchers")
    private JsonHalLink mVouchersLink;

    /** Link of registration ID */
    @SerializedName("push_tokens")
    private JsonHalLink mGCMRegisterIdLink;

    /** Link of search link */
    @SerializedName("search")
    private JsonHalLink mSearchLink;

    /** Link of promotions link */
    @SerializedName("promotions")
    private JsonHalLink mPromotionLink;

    /** Link of articles url */
    @SerializedName("articles")
    private JsonHalLink mArticlesLink;

    /** Link of sections url */
    @SerializedName("article_sections")
    private JsonHalLink mSectionsLink;

    /** Link of places url */
    @SerializedName("places")
    private JsonHalLink mPlacesLink;

    /** Link of places_check url */
    @SerializedName("places_check")
    private JsonHalLink mPlacesCheckLink;

    /**
     * Getter of icon property
     *
     * @return The url of icon property
     */
    public String getIconUrl() throws LinkNotInJsonException {
        if(mIconLink == null){
            throw new LinkNotInJsonException("icon");
        }
        return mIconLink.getUrl();
    }

    /**
     * Getter of editions property
     *
     * @return The url of editions Property
     */
    public String getCoversUrl() throws LinkNotInJsonException {
        if(mCoversLink == null){
            throw new LinkNotInJsonException("covers");
        }
        return mCoversLink.getUrl();
    }

    /**
     * Getter of vouchers Property
     *
     * @return The url of vouchers Property
     */
    public String getVouchersUrl() throws LinkNotInJsonException {
        if(mVouchersLink == null){
            throw new LinkNotInJsonException("vouchers");
        }
        return mVouchersLink.getUrl();
    }

    /**
     * Getter of registration ID Property
     *
     * @return The url of registration ID Property
     */
    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        if(mGCMRegisterIdLink == null){
            throw new LinkNotInJsonException("push_tokens");
        }
        return mGCMRegisterIdLink.getUrl();
    }

    /**
     * Getter of search link
     *
     * @return The url of search Property
     */
    public String getSearchUrl() throws LinkNotInJsonException {
        if(mSearchLink == null){
            throw new LinkNotInJsonException("search");
        }
        return mSearchLink.getUrl();
    }

    /**
     * Getter of promotions link
     *
     * @return The url of promotion Property
     */
    public String getPromotionUrl() throws LinkNotInJsonException {
        if(mPromotionLink == null){
            throw new LinkNotInJsonException("promotion");
        }
        return mPromotionLink.getUrl();
    }

    /**
     * Getter of articles link
     *
     * @return The url of articles Property
     */
    public String getArticlesUrl() throws LinkNotInJsonException {
        if(mArticlesLink == null){
            throw new LinkNotInJsonException("articles");
        }
        return mArticlesLink.getUrl();
    }

    /**
     * Getter of sections link
     *
     * @return The url of sections Property
     */
    public String getSectionsUrl() throws LinkNotInJsonException {
        if(mSectionsLink == null){
            throw new LinkNotInJsonException("sections");
        }
        return mSectionsLink.getUrl();
    }

    /**
     * Getter of places link
     *
     * @return The url of places Property
     */
    public String getPlacesUrl() throws LinkNotInJsonException {
        if(mPlacesLink == null){
            throw new LinkNotInJsonException("places");
        }
        return mPlacesLink.getUrl();
    }

    /**
     * Getter of places_check link
     *
     * @return The url of places_check Property
     */
    public String getPlacesCheckUrl() throws LinkNotInJsonException {
        if(mPlacesCheckLink == null){
            throw new LinkNotInJsonException("places_check");
        }
        return mPlacesCheckLink.getUrl();
    }
}
