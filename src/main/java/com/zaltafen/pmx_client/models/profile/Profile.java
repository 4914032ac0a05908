/*
 * Holds the profile settings that the server sends as HAL-style JSON and Gson maps through the
 * SerializedName keys, of which only id, title and earliest publish date are also persisted by
 * ORMLite into the profile table. The embedded block supplies the category, subscription type,
 * special interest, external link and promoted cover lists, and the links block supplies the
 * endpoint URLs. Each getter checks that its block was present: most throw a JSON-specific
 * exception when it is missing, but the category and promoted cover getters return an empty list
 * instead. Categories and covers get their URLs initialised from their own HAL links before they
 * are returned.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.ProfileEmbedded;
import com.zaltafen.pmx_client.models.hal.links.ProfileLinks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = Profile.DB_TABLE_NAME)
public class Profile {

    public static final String DB_TABLE_NAME = "profile";
    public static final String WIDGET_ICON_SHOW_MODE_ALL = "all";

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    public static final String DB_COLUMN_ID = "id";

    @DatabaseField(columnName = DB_COLUMN_TITLE)
    @SerializedName("title")
    public String mTitle;

    public static final String DB_COLUMN_TITLE = "title";

    @DatabaseField(columnName = DB_COLUMN_EARLIEST_PUBLISH_DATE)
    @SerializedName("earliest_published_at")
    public Date mEarliestPublishDate;

    public static final String DB_COLUMN_EARLIEST_PUBLISH_DATE = "earliest_publish_date";

    /**
     * Fields without a DatabaseField annotation, from here on, are filled only by JSON parsing and
     * are not stored in the profile table, so a Profile loaded from the database has them at their
     * defaults (null or false).
     */
    @SerializedName("cdn")
    public String mCdnUrl;

    @SerializedName("pdf_enabled")
    public boolean mIsPdfEnabled;

    @SerializedName("pdf_share_via_email_enabled")
    public boolean mIsPdfShareViaEmailEnabled;

    @SerializedName("tts_text_widget_enabled")
    public boolean mIsTTSTextWidgetEnabled;

    @SerializedName("use_uncut_covers")
    public boolean mUseUncutCovers;

    /**
     * Compared by callers against string values such as WIDGET_ICON_SHOW_MODE_ALL; the JSON key is
     * hotzones_icon.
     */
    @SerializedName("hotzones_icon")
    public String mWidgetIconShowMode;

    @SerializedName("use_category_subscriptions")
    public boolean mUseCategorizedSubscriptions;

    @SerializedName("online_search_enabled")
    public boolean mIsOnlineSearchEnabled;

    @SerializedName("topics_setting")
    private TopicSettings mTopicSettings;

    /**
     * Null when the JSON had no _embedded object; every embedded-list getter checks this before
     * dereferencing.
     */
    @SerializedName("_embedded")
    private ProfileEmbedded mEmbedded;

    @SerializedName("_links")
    private ProfileLinks mLinks;

    /**
     * Unlike the other embedded getters, a missing _embedded block gives an empty list rather than
     * an exception, so callers can iterate without a try block.
     */
    public List<Category> getCategoriesFromJson() {

        if (mEmbedded == null) {
            return new ArrayList<Category>();
        }

        // Mutates the Category objects held in mEmbedded, so the returned list is the same list
        // with each category's URLs filled from its HAL links; calling this again repeats that
        // initialisation.
        initUrlsFromJsonHalLinksOfCategories();

        return mEmbedded.mCategories;
    }

    private void initUrlsFromJsonHalLinksOfCategories() {
        for (Category category : mEmbedded.mCategories) {
            category.initUrlsFromJsonHalLinks();
        }
    }

    /**
     * Returns the list from the embedded block as is, which may itself be null if the embedded
     * object lacked that entry.
     */
    public List<SubscriptionType> getSubscriptionTypesFromJson() throws DataNotInJsonException {

        if (mEmbedded == null) {
            throw new DataNotInJsonException("subscription_types");
        }

        return mEmbedded.mSubscriptionTypes;
    }

    public List<SpecialInterest> getSpecialInterestsFromJson() throws DataNotInJsonException {

        if (mEmbedded == null) {
            throw new DataNotInJsonException("special_interests");
        }

        return mEmbedded.mSpecialInterests;
    }

    public List<ExternalLink> getExternalLinksFromJson() throws DataNotInJsonException {

        if (mEmbedded == null) {
            throw new DataNotInJsonException("external_links");
        }

        return mEmbedded.mExternalLinks;
    }

    /**
     * This and the following URL getters share one pattern: throw LinkNotInJsonException named
     * after the HAL relation when _links was absent, otherwise delegate to ProfileLinks for that
     * relation.
     */
    public String getIconUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("icon");
        }

        return mLinks.getIconUrl();
    }

    public String getCoversUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("covers");
        }

        return mLinks.getCoversUrl();
    }

    public String getArticlesUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("articles");
        }

        return mLinks.getArticlesUrl();
    }

    public String getSectionsUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("sections");
        }

        return mLinks.getSectionsUrl();
    }

    public String getVouchersUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("vouchers");
        }

        return mLinks.getVouchersUrl();
    }

    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("push_tokens");
        }

        return mLinks.getGCMRegisterIdUrl();
    }

    public String getSearchUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("search");
        }

        return mLinks.getSearchUrl();
    }

    public String getPromotionUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("promotion");
        }

        return mLinks.getPromotionUrl();
    }

    public String getPlacesUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("places");
        }

        return mLinks.getPlacesUrl();
    }

    public String getPlacesCheckUrl() throws LinkNotInJsonException {

        if (mLinks == null) {
            throw new LinkNotInJsonException("places_check");
        }

        return mLinks.getPlacesCheckUrl();
    }

    /**
     * Never throws: any exception while reading or initialising the covers, including a
     * NullPointerException when _embedded is absent, yields an empty list.
     */
    public List<Cover> getPromotedCovers() {
        List<Cover> coverList = null;
        try {
            coverList = getInitializedPromotedCovers();
        } catch (Exception e) {
            coverList = new ArrayList<>();
        }
        return coverList;
    }

    private List<Cover> getInitializedPromotedCovers() throws DataNotInJsonException {
        // Dereferences mEmbedded without a null check; the catch in getPromotedCovers is what
        // covers the missing-block case.
        List<Cover> covers = mEmbedded.getPromotedCovers();
        initUrlsFromJsonHalLinksOfCovers(covers);
        return covers;
    }

    private void initUrlsFromJsonHalLinksOfCovers(List<Cover> covers) throws LinkNotInJsonException {
        for (Cover cover : covers) {
            cover.initUrlsFromJsonHalLinks();
        }
    }

    /**
     * The topics_setting object is only available on a parsed profile; it has no database column
     * here.
     */
    public TopicSettings getTopicSettings() throws DataNotInJsonException {
        if (mTopicSettings == null) {
            throw new DataNotInJsonException("topic settings");
        }

        return mTopicSettings;
    }
}
