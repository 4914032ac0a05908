/*
 * Serves as the Gson mapping target for the embedded part of a profile's JSON, reading each
 * annotated key into a typed list. Promotions are private and reached only through
 * getPromotedCovers, which throws when the promotions data is missing.
 */
package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.PromotionsContainer;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.List;

/**
 * Model for the _embedded property in JSON of a profile.
 */
public class ProfileEmbedded {

    /**
     * Kept private so callers reach covers only through getPromotedCovers, which checks that the
     * data exists first.
     */
    @SerializedName("promotions")
    private PromotionsContainer mPromotionsContainer;

    @SerializedName("external_links")
    public List<ExternalLink> mExternalLinks;

    @SerializedName("categories")
    public List<Category> mCategories;

    @SerializedName("subscription_types")
    public List<SubscriptionType> mSubscriptionTypes;

    @SerializedName("special_interests")
    public List<SpecialInterest> mSpecialInterests;

    /**
     * Returning promoted covers
     *
     * @return The promoted covers list
     */
    public List<Cover> getPromotedCovers() throws DataNotInJsonException {

        // Gson leaves this field null when "promotions" is absent or null in the JSON, so missing
        // data is reported instead of returned as null.
        if (mPromotionsContainer == null){
             throw new DataNotInJsonException("promotions");
        }

        return mPromotionsContainer.mCovers;
    }
}
