/*
 * Serves as the Gson mapping target for a user's embedded JSON, holding subscriptions split by
 * JSON key plus the user's devices. The three setters let code replace the subscription lists
 * after parsing; devices have no setter.
 */
package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.UserDevice;

import java.util.List;

/**
 * Model for the _embedded of user
 */
public class UserEmbedded {

    /**
     * The three subscription lists share one element type and differ only in the JSON key they are
     * read from.
     */
    @SerializedName("google_subscriptions")
    public List<Subscription> mGoogleSubscriptions;

    @SerializedName("amazon_subscriptions")
    public List<Subscription> mAmazonSubscriptions;

    @SerializedName("other_subscriptions")
    public List<Subscription> mOtherSubscriptions;

    @SerializedName("devices")
    public List<UserDevice> mUserDevices;

    public void setGoogleSubscriptions(List<Subscription> pSubscriptions) {
        mGoogleSubscriptions = pSubscriptions;
    }

    public void setAmazonSubscriptions(List<Subscription> pSubscriptions) {
        mAmazonSubscriptions = pSubscriptions;
    }

    public void setOtherSubscriptions(List<Subscription> pSubscriptions) {
        mOtherSubscriptions = pSubscriptions;
    }
}
