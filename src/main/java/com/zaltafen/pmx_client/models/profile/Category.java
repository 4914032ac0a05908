/*
 * Represents one category node both as Gson-parsed JSON and as an ORMLite row. After parsing,
 * initUrlsFromJsonHalLinks copies the covers, next-covers and image URLs from the HAL links into
 * persisted columns, because the links object itself has no database field. The topic is stored as
 * a foreign key and loaded together with the row. Paging state exists only locally. The node
 * accessors expose the id, the parent id, the weight as position and the name as title.
 */
package com.zaltafen.pmx_client.models.profile;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.hal.links.CategoryLinks;

public class Category extends AbstractNodeData implements JsonHalCompatible {
    private static final String LOG_TAG = Category.class.getSimpleName();
    /**
     * Derived by ORMLite from this class rather than given as a literal, so it follows the class's
     * table annotation or class name.
     */
    public static final String DB_TABLE_NAME = DatabaseTableConfig.extractTableName(Category.class);

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_PARENT_ID = "parent_id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_TOPIC_ID = "topic_id";
    public static final String DB_COLUMN_WEIGHT = "weight";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";
    public static final String DB_COLUMN_ARE_COVERS_INITIALIZED = "are_covers_initialized";
    public static final String DB_COLUMN_COVERS_URL = "covers_url";
    public static final String DB_COLUMN_NEXT_COVERS_URL = "next_covers_url";

    public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
    public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page_number";

    public static final long ID_ALL = 0;

    /**
     * Not generated: rows are keyed by the id the server sends, so two categories with the same id
     * map to one row.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    /**
     * Boxed so that a category without a parent can hold null.
     */
    @DatabaseField(columnName = DB_COLUMN_PARENT_ID)
    @SerializedName("parent_id")
    public Long mParentId;

    @DatabaseField(columnName = DB_COLUMN_NAME)
    @SerializedName("name")
    public String mName;

    /**
     * The column stores only the topic's id; foreignAutoRefresh makes ORMLite load the full Topic
     * whenever a category row is read.
     */
    @DatabaseField(columnName = DB_COLUMN_TOPIC_ID, foreign = true, foreignAutoRefresh = true)
    @SerializedName("topic")
    private Topic mTopic;

    @DatabaseField(columnName = DB_COLUMN_WEIGHT)
    @SerializedName("weight")
    public int mWeight;

    /**
     * The fields from here to mNextCoversUrl have no JSON key, so Gson leaves them at their
     * defaults and they are filled outside parsing.
     */
    @DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
    public int mTotalPages;

    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
    public int mCurrentPageNumber;

    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    @DatabaseField(columnName = DB_COLUMN_ARE_COVERS_INITIALIZED)
    public boolean mAreCoversInitialized;

    @DatabaseField(columnName = DB_COLUMN_COVERS_URL)
    public String mCoversUrl;

    @DatabaseField(columnName = DB_COLUMN_NEXT_COVERS_URL)
    public String mNextCoversUrl;

    /**
     * Kept only in memory and read only by initUrlsFromJsonHalLinks; with no database field, a
     * category loaded from the table has null links.
     */
    @SerializedName("_links")
    private CategoryLinks mLinks;

    /**
     * No-argument constructor for ORMLite and Gson; unlike the id constructor, it leaves both
     * covers URLs null.
     */
    public Category() {
    }

    /**
     * Starts both covers URLs as empty strings rather than null.
     */
    public Category(long id) {
        mId = id;
        mCoversUrl = "";
        mNextCoversUrl = "";
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void initUrlsFromJsonHalLinks() {
        if (mLinks != null) {
            trySetCoversUrl();
            trySetNextCoversUrl();
            trySetImageUrl();
        }
    }

    private void trySetCoversUrl() {
        try {
            mCoversUrl = mLinks.getCoversUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetCoversUrl ::" + e.getMessage());
        }
    }

    private void trySetNextCoversUrl() {
        try {
            mNextCoversUrl = mLinks.getNextCoversUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetNextCoversUrl ::" + e.getMessage());
        }
    }

    private void trySetImageUrl() {
        try {
            mImageUrl = mLinks.getImageUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetImageUrl ::" + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public Long getParentId() {
        return mParentId;
    }

    /**
     * Weight doubles as the node's position.
     */
    @Override
    public int getPosition() {
        return mWeight;
    }

    @Override
    public String getTitle() {
        return mName;
    }

    /**
     * Throws rather than returning null when the category came without a topic.
     */
    public Topic getTopic() throws DataNotInJsonException  {
        if (mTopic == null) {
            throw new DataNotInJsonException("topic");
        }
        return mTopic;
    }
}
