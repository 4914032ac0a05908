/*
 * Stores how many topics fit on a page for each device class and orientation, parsed from the
 * per_page JSON object and persisted in the topics_per_page_settings table; getTopicsPerPage picks
 * one of the four counts from the current device state.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.utils.Utils;

@DatabaseTable(tableName = TopicsPerPageSetting.DB_TABLE_NAME)
public class TopicsPerPageSetting {

    public static final String DB_TABLE_NAME = "topics_per_page_settings";

    /**
     * mId is not mapped from JSON, so parsing leaves it at 0; this constant is the id value
     * offered for the stored row.
     */
    public static final int ID = 123;

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public int mId;

    public static final String DB_COLUMN_ID = "id";

    @DatabaseField(columnName = DB_COLUMN_PHONE_PORTRAIT)
    @SerializedName("phone_portrait")
    private int mPhonePortrait;

    public static final String DB_COLUMN_PHONE_PORTRAIT = "phone_portrait";

    @DatabaseField(columnName = DB_COLUMN_PHONE_LANDSCAPE)
    @SerializedName("phone_landscape")
    private int mPhoneLandscape;

    public static final String DB_COLUMN_PHONE_LANDSCAPE = "phone_landscape";

    @DatabaseField(columnName = DB_COLUMN_TABLET_PORTRAIT)
    @SerializedName("tablet_portrait")
    private int mTabletPortrait;

    public static final String DB_COLUMN_TABLET_PORTRAIT = "tablet_portrait";

    @DatabaseField(columnName = DB_COLUMN_TABLET_LANDSCAPE)
    @SerializedName("tablet_landscape")
    private int mTabletLandscape;

    public static final String DB_COLUMN_TABLET_LANDSCAPE = "tablet_landscape";

    /**
     * Checks orientation first, then screen class: a phone in portrait gives mPhonePortrait and a
     * tablet in landscape gives mTabletLandscape. A count whose key was missing from the JSON
     * stays at the int default 0.
     */
    public int getTopicsPerPage() {
        return Utils.isDeviceInPortrait() ?
                Utils.isPhoneScreen() ? mPhonePortrait : mTabletPortrait :
                Utils.isPhoneScreen() ? mPhoneLandscape : mTabletLandscape;
    }
}
