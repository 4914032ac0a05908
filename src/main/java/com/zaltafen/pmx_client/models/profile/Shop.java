/*
 * Maps a shop entry (button label and target URL) from JSON and persists it in the shops table,
 * tied to a cover through the edition_id foreign column.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Shop.DB_TABLE_NAME)
public class Shop {

    public static final String DB_TABLE_NAME = "shops";

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    public static final String DB_COLUMN_ID = "id";

    /**
     * Not mapped from JSON, so setCover must be called before the shop is saved; otherwise the
     * edition_id column is empty. With foreignAutoRefresh ORMLite loads the full Cover whenever a
     * Shop is queried.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true, foreignAutoRefresh = true)
    private Cover mCover;

    public static final String DB_COLUMN_EDITION_ID = "edition_id";

    @DatabaseField(columnName = DB_COLUMN_BUTTON_TEXT)
    @SerializedName("button_text")
    public String mButtonText;

    public static final String DB_COLUMN_BUTTON_TEXT = "button_text";

    @DatabaseField(columnName = DB_COLUMN_URL)
    @SerializedName("url")
    public String mUrl;

    public static final String DB_COLUMN_URL = "url";

    public void setCover(Cover cover) {
        mCover = cover;
    }
}
