/*
 * Holds the topic layout flags (parallax, gradient, gradient text) and the nested per-page
 * settings parsed from the profile's topics_setting object, stored in the topic_settings table.
 * The per-page object is a foreign row, and getTopicsPerPage falls back to a default of 3 when it
 * is missing.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;

@DatabaseTable(tableName = TopicSettings.DB_TABLE_NAME)
public class TopicSettings {

    public static final String DB_TABLE_NAME = "topic_settings";

    /**
     * mId has no SerializedName, so parsing leaves it at 0; this constant is the id value offered
     * for the stored row.
     */
    public static final int ID = 123;

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public int mId;

    public static final String DB_COLUMN_ID = "id";

    @DatabaseField(columnName = DB_COLUMN_IS_PARALLAX_ENABLED)
    @SerializedName("parallax_enabled")
    public boolean mIsParallaxEnabled;

    public static final String DB_COLUMN_IS_PARALLAX_ENABLED = "is_parallax_enabled";

    @DatabaseField(columnName = DB_COLUMN_IS_GRADIENT_ENABLED)
    @SerializedName("gradient_enabled")
    public boolean mIsGradientEnabled;

    public static final String DB_COLUMN_IS_GRADIENT_ENABLED = "is_gradient_enabled";

    @DatabaseField(columnName = DB_COLUMN_IS_GRADIENT_TEXT_ENABLED)
    @SerializedName("gradient_text_enabled")
    public boolean mIsGradientTextEnabled;

    public static final String DB_COLUMN_IS_GRADIENT_TEXT_ENABLED = "is_gradient_text_enabled";

    /**
     * Parsed from the nested per_page JSON object and stored as a foreign row whose id goes into
     * topics_per_page_setting_id; foreignAutoRefresh loads it back when settings are queried.
     */
    @DatabaseField(columnName = DB_COLUMN_TOPICS_PER_PAGE_SETTING_ID, foreign = true, foreignAutoRefresh = true)
    @SerializedName("per_page")
    private TopicsPerPageSetting mTopicsPerPageSetting;

    private static final String DB_COLUMN_TOPICS_PER_PAGE_SETTING_ID = "topics_per_page_setting_id";

    /**
     * Strict accessor: throws when the per_page object was absent, unlike getTopicsPerPage, which
     * substitutes a default.
     */
    public TopicsPerPageSetting getTopicsPerPageSetting() throws DataNotInJsonException {
        if (mTopicsPerPageSetting == null) {
            throw new DataNotInJsonException("topics per page");
        }

        return mTopicsPerPageSetting;
    }

    /**
     * A missing per-page object gives 3; otherwise the count depends on the current screen type
     * and orientation as chosen in TopicsPerPageSetting.
     */
    public int getTopicsPerPage() {
        return mTopicsPerPageSetting == null ?
                3 :
                mTopicsPerPageSetting.getTopicsPerPage();
    }
}
