/*
 * Holds an optional date range as from and to bounds; either bound may be null.
 */
package com.zaltafen.pmx_client.models;

import java.util.Date;

public class FilterParams {

	/**
	 * transient keeps both dates out of Java serialization and Gson's default output.
	 */
	private transient Date mDateFrom, mDateTo;

	public FilterParams(Date dateFrom, Date dateTo) {
		super();

		setDateFrom(dateFrom);
		setDateTo(dateTo);
	}

	public FilterParams() {
		super();
	}

	public void setDateFrom(Date dateFrom) {
		this.mDateFrom = dateFrom;
	}

	public void setDateTo(Date dateTo) {
		this.mDateTo = dateTo;
	}

	public Date getDateFrom() {
		return mDateFrom;
	}

	public Date getDateTo() {
		return mDateTo;
	}

}
