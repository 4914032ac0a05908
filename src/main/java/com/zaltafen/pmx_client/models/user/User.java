/*
 * Holds credentials sent to the server and the fields the server returns: public id, auth token,
 * anonymous flag, HAL links and embedded subscription lists. toJsonString sends only email and
 * password. The link getters throw LinkNotInJsonException when _links was absent, and the
 * subscription getters throw DataNotInJsonException when _embedded was absent.
 * initSubscriptionUrlsFromJsonHalLinks copies link URLs into the embedded Google and Amazon
 * subscriptions so they can be stored.
 */
package com.zaltafen.pmx_client.models.user;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.UserEmbedded;
import com.zaltafen.pmx_client.models.hal.links.UserLinks;

import java.util.List;

public class User {
    private static final String LOG_TAG = User.class.getSimpleName();

    /**
     * Outgoing credentials; Gson fills the response fields below when a reply is parsed.
     */
    @SerializedName("email")
    public String mEmail;

    @SerializedName("password")
    public String mPassword;

    //JSON PART

    @SerializedName("public_id")
    public String mPublicId;

    @SerializedName("auth_token")
    public String mAuthToken;

    @SerializedName("anonymous")
    public boolean mIsAnonym;

    @SerializedName("_links")
    private UserLinks mLinks;

    @SerializedName("_embedded")
    private UserEmbedded mEmbedded;

    public User(String email, String password) {
        this.mEmail = email;
        this.mPassword = password;
    }

    /**
     * Serializes a copy holding only email and password, so the token, public id, links and
     * embedded data are left out. Gson drops null fields, but the primitive anonymous flag is
     * still written, giving {"user":{"email":"e","password":"p","anonymous":false}}.
     */
    public String toJsonString(){
        User tempUser = new User(this.mEmail, this.mPassword);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{\"user\":");
        stringBuilder.append(new Gson().toJson(tempUser));
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Each link getter checks _links first and names the missing link in the exception; when
     * _links is present, the lookup is left to UserLinks.
     */
    public String getGCMRegisterIdUrl() throws LinkNotInJsonException{
        if(mLinks == null)
            throw new LinkNotInJsonException("push_tokens");

        return mLinks.getGCMRegisterIdUrl();
    }



    /**
     * Returns the list object held in _embedded, not a copy. Each subscription getter names its
     * list in the exception when _embedded is absent.
     */
    public List<Subscription> getGoogleSubscriptionsFromJson() throws DataNotInJsonException {
        if(mEmbedded == null)
            throw new DataNotInJsonException("google_subscriptions");

        return mEmbedded.mGoogleSubscriptions;
    }

    public List<Subscription> getAmazonSubscriptionsFromJson() throws DataNotInJsonException {
        if(mEmbedded == null)
            throw new DataNotInJsonException("amazon_subscriptions");

        return mEmbedded.mAmazonSubscriptions;
    }

    public List<Subscription> getOtherSubscriptionsFromJson() throws DataNotInJsonException {
        if(mEmbedded == null)
            throw new DataNotInJsonException("other_subscriptions");

        return mEmbedded.mOtherSubscriptions;
    }

    /**
     * The subscription setters create _embedded on demand, so a user built locally can carry
     * subscription lists without a parsed response.
     */
    public void setGoogleSubscriptionsFromJson(List<Subscription> aSubscriptions){
        if(mEmbedded == null)
            mEmbedded = new UserEmbedded();

        mEmbedded.setGoogleSubscriptions(aSubscriptions);
    }

    public void setAmazonSubscriptionsFromJson(List<Subscription> aSubscriptions){
        if(mEmbedded == null)
            mEmbedded = new UserEmbedded();

        mEmbedded.setAmazonSubscriptions(aSubscriptions);
    }

    public void setOtherSubscriptionsFromJson(List<Subscription> aSubscriptions){
        if(mEmbedded == null)
            mEmbedded = new UserEmbedded();

        mEmbedded.setOtherSubscriptions(aSubscriptions);
    }

    public String getGoogleSubscriptionUrl() throws LinkNotInJsonException {
        if(mLinks == null)
            throw new LinkNotInJsonException("google_subscription");

        return mLinks.getGoogleSubscriptionUrl();
    }

    public String getGooglePurchasesUrl() throws LinkNotInJsonException {
        if(mLinks == null)
            throw new LinkNotInJsonException("google_purchase");

        return mLinks.getGooglePurchasesUrl();
    }

    public String getAmazonSubscriptionUrl() throws LinkNotInJsonException {
        if(mLinks == null)
            throw new LinkNotInJsonException("amazon_subscription");

        return mLinks.getAmazonSubscriptionUrl();
    }

    public String getAmazonPurchasesUrl() throws LinkNotInJsonException {
        if(mLinks == null)
            throw new LinkNotInJsonException("amazon_purchase");

        return mLinks.getAmazonPurchasesUrl();
    }

    public String getGoogleRestoreUrl() throws LinkNotInJsonException {
        if(mLinks == null)
            throw new LinkNotInJsonException("google_restore");

        return mLinks.getGoogleRestoreUrl();
    }

    public String getAmazonRestoreUrl() throws LinkNotInJsonException {
        if(mLinks == null)
            throw new LinkNotInJsonException("amazon_restore");

        return mLinks.getAmazonRestoreUrl();
    }

    public String getLoginUrl() throws LinkNotInJsonException {
        if(mLinks == null)
            throw new LinkNotInJsonException("login");

        return mLinks.getLoginUrl();
    }

    public String getLogoutUrl() throws LinkNotInJsonException {
        if(mLinks == null)
            throw new LinkNotInJsonException("logout");

        return mLinks.getLogoutUrl();
    }

    public String getRegisterUrl() throws LinkNotInJsonException {
        if(mLinks == null)
            throw new LinkNotInJsonException("register");

        return mLinks.getRegisterUrl();
    }

    /**
     * Does nothing when there is no _embedded block. The Google and Amazon lists are handled in
     * separate try blocks, so a failure in one still lets the other run. Other subscriptions are
     * not processed here.
     */
    public void initSubscriptionUrlsFromJsonHalLinks(){
        if(mEmbedded != null){
            tryInitGoogleSubscriptionUrlsFromJsonHalLinks();
            tryInitAmazonSubscriptionUrlsFromJsonHalLinks();
        }
    }

    private void tryInitGoogleSubscriptionUrlsFromJsonHalLinks(){
        try{
            initGoogleSubscriptionUrlsFromJsonHalLinks();
        } catch(LinkNotInJsonException exc){
            Log.e(LOG_TAG, ":: tryInitGoogleSubscriptionUrlsFromJsonHalLinks ::", exc);
        }
    }

    private void initGoogleSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException{
        initSubscriptionUrlsFromJsonHalLinks(mEmbedded.mGoogleSubscriptions);
    }

    /**
     * A null list is skipped. The first subscription without _links throws out of the loop, so
     * later subscriptions in the same list keep their URL fields unset.
     */
    private void initSubscriptionUrlsFromJsonHalLinks(List<Subscription> aSubscriptions) throws LinkNotInJsonException{
        if(aSubscriptions != null){
            for(Subscription subscription : aSubscriptions){
                subscription.initUrlsFromJsonHalLinks();
            }
        }
    }

    private void tryInitAmazonSubscriptionUrlsFromJsonHalLinks(){
        try{
            initAmazonSubscriptionUrlsFromJsonHalLinks();
        } catch(LinkNotInJsonException exc){
            Log.e(LOG_TAG, ":: tryInitAmazonSubscriptionUrlsFromJsonHalLinks ::", exc);
        }
    }

    private void initAmazonSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException{
        initSubscriptionUrlsFromJsonHalLinks(mEmbedded.mAmazonSubscriptions);
    }

    /**
     * The parameter shadows the field, hence the explicit this.
     */
    public void setLinks(UserLinks mLinks) {
        this.mLinks = mLinks;
    }
}
