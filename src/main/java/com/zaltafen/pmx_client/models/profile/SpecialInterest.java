/*
 * Describes a special-interest entry parsed from the profile JSON and stored in the
 * special_interests table, exposing its id through HasId and classifying its action type as an
 * external link or not.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

@DatabaseTable(tableName = "special_interests")
public class SpecialInterest implements HasId<Long> {

    /**
     * Values of mActionType as sent in the action_type JSON field; the names say which platform
     * the action applies to.
     */
    public static final int ACTION_TYPE_DEFAULT = 0;
    public static final int ACTION_TYPE_ANDROID_ONLY = 1;
    public static final int ACTION_TYPE_IOS_ONLY = 2;
    public static final int ACTION_TYPE_BOTH = 3;

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    public static final String DB_COLUMN_ID = "id";

    @DatabaseField(columnName = DB_COLUMN_NAME)
    @SerializedName("name")
    public String mName;

    public static final String DB_COLUMN_NAME = "name";

    @DatabaseField(columnName = DB_COLUMN_POSITION)
    @SerializedName("position")
    public int mPosition;

    public static final String DB_COLUMN_POSITION = "position";

    @DatabaseField(columnName = DB_COLUMN_ICON_URI)
    @SerializedName("icon_uri")
    public String mIconUri;

    public static final String DB_COLUMN_ICON_URI = "icon_uri";

    @DatabaseField(columnName = DB_COLUMN_URI)
    @SerializedName("uri")
    public String mUri;

    public static final String DB_COLUMN_URI = "uri";

    @DatabaseField(columnName = DB_COLUMN_ACTION_TYPE)
    @SerializedName("action_type")
    public int mActionType;

    public static final String DB_COLUMN_ACTION_TYPE = "action_type";

    @Override
    public Long getId() {
        return mId;
    }

    /**
     * True only for Android-only (1) or both (3); for example action_type 2 (iOS only) or 0
     * (default) returns false, so those entries are not treated as external links here.
     */
    public boolean isExternalLink() {
        return mActionType == ACTION_TYPE_ANDROID_ONLY ||
                mActionType == ACTION_TYPE_BOTH;
    }

}
