/*
 * Describes a topic tile (image, position, colours, display mode, gravity) parsed from JSON and
 * stored in the topics table, linked to a Category through a foreign column. The category link
 * comes only from setCategory or from the database, and the getters either throw or fall back to
 * an empty name when it is absent.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.utils.Utils;

@DatabaseTable(tableName = Topic.DB_TABLE_NAME)
public class Topic {

    public static final String DB_TABLE_NAME = "topics";

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    public static final String DB_COLUMN_ID = "id";

    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    @SerializedName("image")
    public String mImageUrl;

    public static final String DB_COLUMN_IMAGE_URL = "image_url";

    /**
     * Neither persisted nor mapped from JSON; it is set in memory by other code and is null after
     * parsing or loading.
     */
    public String mPreparedImageUrl;

    @DatabaseField(columnName = DB_COLUMN_POSITION)
    @SerializedName("position")
    public int mPosition;

    public static final String DB_COLUMN_POSITION = "position";

    @DatabaseField(columnName = DB_COLUMN_BACKGROUND_COLOR)
    @SerializedName("background_color")
    public String mBackgroundColor;

    public static final String DB_COLUMN_BACKGROUND_COLOR = "background_color";

    /**
     * Kept as the raw string so it can be stored; getDisplayMode converts it to the DisplayMode
     * enum through Utils on each call.
     */
    @DatabaseField(columnName = DB_COLUMN_DISPLAY_MODE)
    @SerializedName("display_mode")
    private String mDisplayMode;

    public static final String DB_COLUMN_DISPLAY_MODE = "display_mode";

    @DatabaseField(columnName = DB_COLUMN_GRAVITY)
    @SerializedName("gravity")
    public String mGravity;

    public static final String DB_COLUMN_GRAVITY = "gravity";

    /**
     * Only the category id is stored in category_id; with foreignAutoRefresh ORMLite loads the
     * whole Category when a Topic is queried.
     */
    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID, foreign = true, foreignAutoRefresh = true)
    private Category mCategory;

    public static final String DB_COLUMN_CATEGORY_ID = "category_id";

    public void setCategory(Category category) {
        mCategory = category;
    }

    /**
     * Throws instead of returning null so callers must handle a topic that has no category linked.
     */
    public Category getCategory() throws CategoryNotFoundException {

        if (mCategory == null) {
            throw new CategoryNotFoundException();
        }

        return mCategory;
    }

    /**
     * Null-tolerant counterpart of getCategory for display: an unlinked topic gives an empty
     * string rather than an exception.
     */
    public String getCategoryName() {
        return mCategory == null ? "" : mCategory.mName;
    }

    public DisplayMode getDisplayMode() {
        return Utils.getDisplayMode(mDisplayMode);
    }

}
