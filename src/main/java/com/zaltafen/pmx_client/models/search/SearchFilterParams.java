/*
 * Builds the search request body from a query phrase and, optionally, a category selection whose
 * ids and filter dates are copied in. The date setters override the superclass ones so that each
 * Date is also kept as a yyyy-MM-dd string under date_from and date_to. toJson serializes the
 * whole object with Gson.
 */
package com.zaltafen.pmx_client.models.search;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.profile.CategorySelection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SearchFilterParams extends FilterParams {

	public static final String LOG_TAG = SearchFilterParams.class.getSimpleName();

    public static final String JSON_KEY_DATE_FROM = "date_from";
    public static final String JSON_KEY_DATE_TO = "date_to";

	@SerializedName("query")
	public String mPhrase;

    @SerializedName("category_ids")
    private List<Long> mCategoryIds;

    @SerializedName(JSON_KEY_DATE_FROM)
    private String mDateFromAsString;

    @SerializedName(JSON_KEY_DATE_TO)
    private String mDateToAsString;

	public SearchFilterParams(String aPhrase) {
		super();
		mPhrase = aPhrase;
	}

    /**
     * Dates are optional: if the selection has none, the DateNotSetException is logged and the
     * params are still built with the phrase and category ids.
     */
    public SearchFilterParams(String aPhrase, CategorySelection aCategoriesSelection) {
        super();
        mPhrase = aPhrase;
        mCategoryIds = aCategoriesSelection.getCategoryIds();
        trySetFilterDates(aCategoriesSelection);
    }

    private void trySetFilterDates(CategorySelection aCategoriesSelection){
        try {
            setFilterDates(aCategoriesSelection);
        } catch (DateNotSetException exc) {
            Log.w(LOG_TAG, ":: trySetFilterDates ::" + exc.getMessage());
        }
    }

    /**
     * The from-date is set first. If only the to-date is missing, the from-date stays set; if the
     * from-date is missing, neither is set.
     */
    private void setFilterDates(CategorySelection aCategoriesSelection) throws DateNotSetException {
        setDateFrom(aCategoriesSelection.getFilterDateFrom());
        setDateTo(aCategoriesSelection.getFilterDateTo());
    }

    @Override
    public void setDateFrom(Date aDateFrom) {
        super.setDateFrom(aDateFrom);
        mDateFromAsString = formatDate(aDateFrom);
    }

    public String formatDate(Date dateToFormat){
        // The pattern gives a four-digit year and a two-digit month and day, using the device's
        // default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(dateToFormat);
    }

    @Override
    public void setDateTo(Date aDateTo) {
        super.setDateTo(aDateTo);
        mDateToAsString = formatDate(aDateTo);
    }

	/**
	 * Gson also writes the superclass fields but skips static constants and null fields, so params
	 * built without dates send no date keys.
	 */
	public String toJson(){
		return new Gson().toJson(this);
	}

}
