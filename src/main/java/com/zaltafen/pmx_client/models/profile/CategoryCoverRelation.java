/*
 * ORMLite row linking a cover to a category within one category selection. Its primary key is a
 * string built from all three ids, so the same triple always maps to the same row, and a second
 * insert of it targets the existing key.
 */
package com.zaltafen.pmx_client.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

@DatabaseTable(tableName = CategoryCoverRelation.DB_TABLE_NAME)
public class CategoryCoverRelation implements HasId<Long> {
    public static final String DB_TABLE_NAME = "category_cover_relations_v2";

    public static final String DB_COLUMN_ID_STRING = "id_string";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_COVER_ID = "cover_id";
    public static final String DB_COLUMN_CATEGORY_SELECTION_ID = "category_selection_id";

    @DatabaseField(columnName = DB_COLUMN_ID_STRING, id = true)
    private String mIdString;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;

    @DatabaseField(columnName = DB_COLUMN_COVER_ID)
    public long mCoverId;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_SELECTION_ID)
    public long mCategorySelectionId;

    public CategoryCoverRelation() {
    }

    public CategoryCoverRelation(long categorySelectionId, long categoryId, long coverId) {
        // For selection 3, category 7 and cover 12, the key is "3_7_12". The leading "" forces
        // string concatenation instead of adding the longs together.
        mIdString = "" + categorySelectionId + "_" + categoryId + "_" + coverId;
        mCategorySelectionId = categorySelectionId;
        mCategoryId = categoryId;
        mCoverId = coverId;
    }

    /**
     * Always 0, whatever the row; the actual primary key is available from getIdString.
     */
    @Override
    public Long getId() {
        return 0L;
    }

    public String getIdString(){
        return mIdString;
    }
}
