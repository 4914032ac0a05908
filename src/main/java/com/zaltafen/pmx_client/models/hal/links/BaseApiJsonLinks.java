package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Model for the _links property of the base API.
 */
public class BaseApiJsonLinks {

    ////////// Attributes
    /** The login link property */
    @SerializedName("login")
    private JsonHalLink mLoginLink;

    /** The register link property */
    @SerializedName("register")
    private JsonHalLink mRegisterLink;
    ////////// -- End attributes


    ///////////  Getters for the links
    /**
     * Gets the URL to log in
     *
     * @return The string URL
     */
    public String getLoginUrl() throws LinkNotInJsonException {
        if(mLoginLink == null){
            throw new LinkNotInJsonException("login");
        }
        return mLoginLink.getUrl();
    }

    /**
     * Gets the URL to register
     *
     * @return The string URL
     */
    public String getRegisterUrl() throws LinkNotInJsonException {
        if(mRegisterLink == null){
            throw new LinkNotInJsonException("register");
        }
        return mRegisterLink.getUrl();
    }
    ///////////  -- Getters for the links
}
