/*
 * Maps one titled link onto both the Gson JSON keys and a row of the "external_links" ORMLite
 * table, and exposes its key through HasId.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

@DatabaseTable(tableName = "external_links")
public class ExternalLink implements HasId<Long> {
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_LINK = "link";
    /**
     * The database assigns this id on insert because generatedId is set, while JSON parsing fills
     * it from "id".
     */
    @SerializedName("id") @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;
    @SerializedName("title") @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;
    @SerializedName("link") @DatabaseField(columnName = DB_COLUMN_LINK)
    public String mLink;

    @Override
    public Long getId() {
        // Autoboxes the primitive, so this never returns null.
        return mId;
    }
}
