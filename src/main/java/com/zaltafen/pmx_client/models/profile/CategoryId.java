package com.zaltafen.pmx_client.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CategoryId.DB_TABLE_NAME)
public class CategoryId {
    public static final String DB_TABLE_NAME = "category_ids";

    public static final String DB_COLUMN_INTERNAL_ID = "internal_id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";

    @DatabaseField(columnName = DB_COLUMN_INTERNAL_ID, generatedId = true)
    private long mInternalId;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;

    /**
     * Foreign without auto refresh, so on a loaded row the SubscriptionType object has only its id
     * filled in.
     */
    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID, foreign = true)
    private SubscriptionType mSubscriptionType;

    public CategoryId() {
    }

    public CategoryId(long categoryId, SubscriptionType subscriptionType) {
        mCategoryId  = categoryId;
        mSubscriptionType = subscriptionType;
    }

    /**
     * Throws NullPointerException if the row was built with a null subscription type.
     */
    public long getSubscriptionTypeId() {
        return mSubscriptionType.mId;
    }
}
