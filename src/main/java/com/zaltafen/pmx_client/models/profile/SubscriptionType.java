/*
 * Describes a purchasable subscription plan (duration, price, store product ids) parsed from JSON
 * and stored in the subscription_types table. Category ids arrive as a plain list in JSON but are
 * kept in the database as a foreign collection of CategoryId rows; getCategoryIds merges these two
 * sources by preferring the JSON list and falling back to the stored collection.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "subscription_types")
public class SubscriptionType implements HasId<Long> {

    /**
     * Value of mDurationUnit that means the duration amount counts months.
     */
    public static final String VALUE_MONTH = "months";

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    private static final String DB_COLUMN_ID = "id";

    @DatabaseField(columnName = DB_COLUMN_TITLE)
    @SerializedName("title")
    public String mTitle;

    private static final String DB_COLUMN_TITLE = "title";

    @DatabaseField(columnName = DB_COLUMN_DURATION_UNIT)
    @SerializedName("duration_unit")
    public String mDurationUnit;

    private static final String DB_COLUMN_DURATION_UNIT = "duration_unit";

    @DatabaseField(columnName = DB_COLUMN_DURATION_AMOUNT)
    @SerializedName("duration_amount")
    public int mDurationAmount;

    private static final String DB_COLUMN_DURATION_AMOUNT = "duration_amount";

    @DatabaseField(columnName = DB_COLUMN_PRICE)
    @SerializedName("price")
    public String mPrice;

    private static final String DB_COLUMN_PRICE = "price";

    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    @SerializedName("currency")
    public String mCurrency;

    private static final String DB_COLUMN_CURRENCY = "currency";

    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    @SerializedName("google_product_id")
    public String mGoogleProductId;

    private static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";

    /**
     * Mapped from the amazon_sku JSON key but stored in the amazon_product_id column.
     */
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    @SerializedName("amazon_sku")
    public String mAmazonProductId;

    private static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";

    /**
     * Filled by ORMLite from the related CategoryId rows when loaded from the database; it stays
     * null on an object that only came from JSON.
     */
    @ForeignCollectionField(columnName = DB_COLUMN_CATEGORY_IDS)
    private Collection<CategoryId> mCategoryIds;

    private static final String DB_COLUMN_CATEGORY_IDS = "category_ids";

    /**
     * Has no DatabaseField, so this list exists only on parsed objects and is lost on a database
     * round trip.
     */
    @SerializedName("category_ids")
    private List<Long> mCategoryIdsFromJson;

    /**
     * Order matters: a non-empty JSON list wins, so a freshly parsed object never touches the
     * foreign collection; a database-loaded object falls through to the collection; when both are
     * empty or null the result is a new empty list rather than null.
     */
    public List<Long> getCategoryIds() {

        if (!Utils.isCollectionEmpty(mCategoryIdsFromJson)) {
            return mCategoryIdsFromJson;
        }

        if (!Utils.isCollectionEmpty(mCategoryIds)) {
            return parseCategoryIds();
        }

        return new ArrayList<>();
    }

    /**
     * Builds a fresh list on each call by converting every stored CategoryId row to a Long, so
     * changes to the result do not affect the stored collection.
     */
    private List<Long> parseCategoryIds() {
        List<Long> categoryIds = new ArrayList<>();

        for(CategoryId categoryId : mCategoryIds) {
            categoryIds.add(Long.valueOf(categoryId.mCategoryId));
        }

        return categoryIds;
    }

    @Override
    public Long getId() {
        return mId;
    }

    /**
     * Replaces the JSON-side list, which then takes precedence in getCategoryIds over any stored
     * collection as long as it is non-empty.
     */
    public void setCategoryIdsFromJson(List<Long> categoryIds) {
        mCategoryIdsFromJson = categoryIds;
    }

}
