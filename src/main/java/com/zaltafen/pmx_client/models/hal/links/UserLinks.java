package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Model for _links property to get information of user and connection link
 */
public class UserLinks {

    /** GCM register id link */
    @SerializedName("push_tokens")
    private JsonHalLink mGCMRegisterIdUrl;

    /** Google subscription link */
    @SerializedName("google_subscriptions")
    private JsonHalLink mGoogleSubscriptionsLink;

    /** Google purchases link */
    @SerializedName("google_purchases")
    private JsonHalLink mGooglePurchasesLink;

    /** Amazon subscription link */
    @SerializedName("amazon_subscriptions")
    private JsonHalLink mAmazonSubscriptionsLink;

    /** Amazon purchases link */
    @SerializedName("amazon_purchases")
    private JsonHalLink mAmazonPurchasesLink;

    /** Google restore link */
    @SerializedName("google_restorations")
    private JsonHalLink mGoogleRestoreLink;

    /** Amazon restore link */
    @SerializedName("amazon_restorations")
    private JsonHalLink mAmazonRestoreLink;

    /** Login link */
    @SerializedName("login")
    private JsonHalLink mLoginLink;

    /** Logout link */
    @SerializedName("logout")
    private JsonHalLink mLogoutLink;

    /** Register link */
    @SerializedName("registration")
    private JsonHalLink mRegisterLink;


    /**
     * Getter of Google subscription Property
     *
     * @return The url of Google subscription Property
     */
    public String getGoogleSubscriptionUrl() throws LinkNotInJsonException {
        if(mGoogleSubscriptionsLink == null){
            throw new LinkNotInJsonException("google_subscription");
        }
        return mGoogleSubscriptionsLink.getUrl();
    }

    /**
     * Getter of Google purchase Property
     *
     * @return The url of Google purchase Property
     */
    public String getGooglePurchasesUrl() throws LinkNotInJsonException {
        if(mGooglePurchasesLink == null){
            throw new LinkNotInJsonException("google_purchase");
        }
        return mGooglePurchasesLink.getUrl();
    }

    /**
     * Getter of Amazon subscription Property
     *
     * @return The url of Amazon subscription Property
     */
    public String getAmazonSubscriptionUrl() throws LinkNotInJsonException {
        if(mAmazonSubscriptionsLink == null){
            throw new LinkNotInJsonException("amazon_subscription");
        }
        return mAmazonSubscriptionsLink.getUrl();
    }

    /**
     * Getter of Amazon purchases Property
     *
     * @return The url of Amazon purchases Property
     */
    public String getAmazonPurchasesUrl() throws LinkNotInJsonException {
        if(mAmazonPurchasesLink == null){
            throw new LinkNotInJsonException("amazon_purchase");
        }
        return mAmazonPurchasesLink.getUrl();
    }

    /**
     * Getter of Google restore Property
     *
     * @return The url of Google restore Property
     */
    public String getGoogleRestoreUrl() throws LinkNotInJsonException {
        if(mGoogleRestoreLink == null){
            throw new LinkNotInJsonException("google_restore");
        }
        return mGoogleRestoreLink.getUrl();
    }

    /**
     * Getter of Amazon restore Property
     *
     * @return The url of Amazon restore Property
     */
    public String getAmazonRestoreUrl() throws LinkNotInJsonException {
        if(mAmazonRestoreLink == null){
            throw new LinkNotInJsonException("amazon_restore");
        }
        return mAmazonRestoreLink.getUrl();
    }

    /**
     * Getter of login property
     *
     * @return The url of login Property
     */
    public String getLoginUrl() throws LinkNotInJsonException {
        if(mLoginLink == null){
            throw new LinkNotInJsonException("login");
        }
        return mLoginLink.getUrl();
    }

    /**
     * Getter of logout property
     *
     * @return The url of logout Property
     */
    public String getLogoutUrl() throws LinkNotInJsonException {
        if(mLogoutLink == null){
            throw new LinkNotInJsonException("logout");
        }
        return mLogoutLink.getUrl();
    }

    /**
     * Getter of register property
     *
     * @return The url of register Property
     */
    public String getRegisterUrl() throws LinkNotInJsonException {
        if(mRegisterLink == null){
            throw new LinkNotInJsonException("register");
        }
        return mRegisterLink.getUrl();
    }

    /**
     * Setter of Google subscription Property
     *
     */
    public void setGoogleSubscriptionUrl(String pUrl) {
        mGoogleSubscriptionsLink = new JsonHalLink();
        mGoogleSubscriptionsLink.setUrl(pUrl);
    }

    /**
     * Setter of Google purchase Property
     *
     */
    public void setGooglePurchasesUrl(String pUrl) {
        mGooglePurchasesLink = new JsonHalLink();
        mGooglePurchasesLink.setUrl(pUrl);
    }

    /**
     * Setter of Amazon subscription Property
     *
     */
    public void setAmazonSubscriptionUrl(String pUrl) {
        mAmazonSubscriptionsLink = new JsonHalLink();
        mAmazonSubscriptionsLink.setUrl(pUrl);
    }

    /**
     * Setter of Amazon purchase Property
     *
     */
    public void setAmazonPurchasesUrl(String pUrl) {
        mAmazonPurchasesLink = new JsonHalLink();
        mAmazonPurchasesLink.setUrl(pUrl);
    }

    /**
     * Setter of restore Property
     *
     */
    public void setRestoreUrl(String pUrl) {
        mGoogleRestoreLink = new JsonHalLink();
        mGoogleRestoreLink.setUrl(pUrl);
    }

    /**
     * Setter of login Property
     *
     */
    public void setLoginUrl(String pUrl) {
        mLoginLink = new JsonHalLink();
        mLoginLink.setUrl(pUrl);
    }

    /**
     * Setter of logout Property
     *
     */
    public void setLogutUrl(String pUrl) {
        mLogoutLink = new JsonHalLink();
        mLogoutLink.setUrl(pUrl);
    }

    /**
     * Setter of register Property
     *
     */
    public void setRegisterUrl(String pUrl) {
        mRegisterLink = new JsonHalLink();
        mRegisterLink.setUrl(pUrl);
    }

    /**
     * Getter of pushtoken Property
     *
     * @return The url of pushtoken Property
     */
    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        if(mGCMRegisterIdUrl == null){
            throw new LinkNotInJsonException("push_tokens");
        }
        return mGCMRegisterIdUrl.getUrl();
    }
}
