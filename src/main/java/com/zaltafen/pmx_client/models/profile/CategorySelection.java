/*
 * Describes which categories' covers to list, stored through ORMLite together with its paging
 * state and an optional date filter. The factories build it either from categories, whose ids
 * yield the base covers URL via ServerUrlHolder, or directly from a URL. getCoversUrl returns that
 * base URL unchanged, or, when both filter dates are set, a copy with any "?page=" tail removed
 * and date_from and date_to query parameters added. resetFilterParams clears the filter, goes back
 * to page one and drops every cached ETag.
 */
package com.zaltafen.pmx_client.models.profile;

import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = CategorySelection.DB_TABLE_NAME)
public class CategorySelection  {
    public static final String DB_TABLE_NAME = "category_selections";

    public static final String DB_COLUMN_INTERNAL_ID = "internal_id";
    public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page_number";
    public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
    public static final String DB_COLUMN_ARE_COVERS_INITIALIZED = "are_covers_initialized";
    public static final String DB_COLUMN_COVERS_URL = "covers_url";
    public static final String DB_COLUMN_NEXT_COVERS_URL = "next_covers_url";
    public static final String DB_COLUMN_FILTER_DATE_FROM = "filter_date_from";
    public static final String DB_COLUMN_FILTER_DATE_TO = "filter_date_to";
    public static final String JSON_KEY_DATE_TO = "date_to";
    public static final String JSON_KEY_DATE_FROM = "date_from";

    /**
     * Generated by ORMLite on insert; createWithoutCategories sets it to -1 instead of leaving the
     * default 0.
     */
    @DatabaseField(columnName = DB_COLUMN_INTERNAL_ID, generatedId = true)
    private long mInternalId;

    /**
     * Not a database column, so the categories are not stored with the row.
     */
    public List<Category> mCategories;

    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
    public int mCurrentPageNumber;

    @DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
    public int mTotalPages;

    @DatabaseField(columnName = DB_COLUMN_ARE_COVERS_INITIALIZED)
    public boolean mAreCoversInitialized;

    /**
     * Base URL without filter parameters; getCoversUrl adds them on each read.
     */
    @DatabaseField(columnName = DB_COLUMN_COVERS_URL)
    private String mCoversUrl;

    @DatabaseField(columnName = DB_COLUMN_NEXT_COVERS_URL)
    public String mNextCoversUrl;

    /**
     * The filter applies only when both dates are non-null; a single date is ignored by
     * getCoversUrl.
     */
    @DatabaseField(columnName = DB_COLUMN_FILTER_DATE_FROM)
    private Date mFilterDateFrom;

    @DatabaseField(columnName = DB_COLUMN_FILTER_DATE_TO)
    private Date mFilterDateTo;

    /**
     * Private, so the static factories build every instance in code; each starts on page 1 with an
     * empty category list.
     */
    private CategorySelection() {
        mCategories = new ArrayList<>();
        mCurrentPageNumber = 1;
    }

    public static CategorySelection create(Category category) {
        List<Category> categories = new ArrayList<>();
        categories.add(category);
        return create(categories);
    }

    /**
     * Stores the given list itself, not a copy. An empty list still asks ServerUrlHolder for a
     * URL, built from no ids.
     */
    public static CategorySelection create(List<Category> categories) {
        CategorySelection categorySelection = new CategorySelection();
        categorySelection.mCategories = categories;
        categorySelection.mCoversUrl = getCoversUrl(createCategoryIds(categories));
        return categorySelection;
    }

    /**
     * Only ApiNotInitializedException is caught; any other exception from ServerUrlHolder reaches
     * the caller.
     */
    private static String getCoversUrl(List<Long> categoryIds) {
        String coversUrl = "";

        try {
            coversUrl = ServerUrlHolder.getCoversUrl(categoryIds);
        } catch (ApiNotInitializedException ignored) {
            // falls back to an empty url
        }

        return coversUrl;
    }

    /**
     * Skips the id-to-URL step, so the selection has no categories and getCategoryIds returns an
     * empty list.
     */
    public static CategorySelection create(String coversUrl) {
        CategorySelection categorySelection = new CategorySelection();
        categorySelection.mCoversUrl = coversUrl;
        return categorySelection;
    }

    /**
     * Keeps input order and duplicates: categories with ids 5, 5 and 9 yield [5, 5, 9].
     */
    private static List<Long> createCategoryIds(Collection<Category> categories) {
        List<Long> categoryIds = new ArrayList<>();

        for (Category category : categories) {
            categoryIds.add(category.mId);
        }
        return categoryIds;
    }

    /**
     * Goes through the list factory, so a covers URL is still requested for an empty id list
     * before the internal id is overridden.
     */
    public static CategorySelection createWithoutCategories() {
        CategorySelection categorySelection = create(new ArrayList<>());
        categorySelection.mInternalId = -1;
        return categorySelection;
    }

    /**
     * Builds a new list on each call, so changes to the result do not reach mCategories.
     */
    public List<Long> getCategoryIds() {
        if (mCategories == null) {
            return new ArrayList<>();
        }

        return createCategoryIds(mCategories);
    }

    public long getId() {
        return mInternalId;
    }

    /**
     * Copies both dates even when one is null; the filter only takes effect once both are set.
     */
    public void setFilterParams(FilterParams filterParams) {
        mFilterDateFrom = filterParams.getDateFrom();
        mFilterDateTo = filterParams.getDateTo();
    }

    /**
     * Uses the default locale and time zone. A null date makes format throw, which getPreparedUrl
     * avoids because getCoversUrl calls it only when isFilterSet is true.
     */
    public String formatDate(Date dateToFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(dateToFormat);
    }

    /**
     * Removes paging first, then appends both dates after any query parameters still present. A
     * base of "/covers?page=3" becomes "/covers?date_from=…&date_to=…".
     */
    private String getPreparedUrl(String baseUrl) {
        baseUrl = prepareBaseUrl(baseUrl);

        Uri uri = Uri.parse(baseUrl);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.appendQueryParameter(JSON_KEY_DATE_FROM, formatDate(mFilterDateFrom));
        uriBuilder.appendQueryParameter(JSON_KEY_DATE_TO, formatDate(mFilterDateTo));

        return uriBuilder.build().toString();
    }

    /**
     * Cuts everything from "?page=" onward, so parameters after page are dropped too and the
     * filtered URL starts again at the first page. A page parameter introduced by "&" is left in
     * place.
     */
    private String prepareBaseUrl(String baseUrl) {
        if (!TextUtils.isEmpty(baseUrl) && baseUrl.contains("?page=")) {
            int questionMarkIndex = baseUrl.indexOf("?page=");
            baseUrl = baseUrl.substring(0, questionMarkIndex);
        }

        return baseUrl;
    }

    /**
     * Also returns paging to page 1; removeAllETags clears the cache globally, not just for this
     * selection's URLs.
     */
    public void resetFilterParams() {
        mFilterDateFrom = null;
        mFilterDateTo = null;
        mCurrentPageNumber = 1;

        ETagCache.removeAllETags();
    }

    /**
     * Derived on every call from the stored base URL, which itself never holds the filter
     * parameters.
     */
    public String getCoversUrl() {
        String coversUrl = mCoversUrl;

        if (isFilterSet()) {
            coversUrl = getPreparedUrl(coversUrl);
        }

        return coversUrl;
    }

    public boolean isFilterSet() {
        boolean isDateFromSet = mFilterDateFrom != null;
        boolean isDateToSet = mFilterDateTo != null;

        return isDateFromSet && isDateToSet;
    }

    /**
     * These getters throw on a missing date, whereas getFilterParams passes nulls straight into
     * FilterParams.
     */
    public Date getFilterDateFrom() throws DateNotSetException {
        if (mFilterDateFrom == null) {
            throw new DateNotSetException("date_from");
        }
        return mFilterDateFrom;
    }

    public Date getFilterDateTo() throws DateNotSetException {
        if (mFilterDateTo == null) {
            throw new DateNotSetException("date_to");
        }
        return mFilterDateTo;
    }

    public FilterParams getFilterParams() {
        return new FilterParams(mFilterDateFrom, mFilterDateTo);
    }

    /**
     * Empties the list in place. Because create keeps the caller's list, this also empties that
     * list, and an unmodifiable list passed to create would throw here.
     */
    public void clearCategories() {
        mCategories.clear();
    }

    public boolean hasCategories() {
        return !Utils.isCollectionEmpty(mCategories);
    }
}
