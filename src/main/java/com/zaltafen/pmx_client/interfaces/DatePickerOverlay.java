/*
 * Contract for a date picker overlay: show and hide it, read its size, and set the allowed range
 * and selected date.
 */
package com.zaltafen.pmx_client.interfaces;

public interface DatePickerOverlay {

	public void show();

	public void dismiss();

	public boolean isShowing();

	public int getHeight();

	public int getWidth();

	/**
	 * Bounds are given as time in milliseconds.
	 */
	public void setMinDate(long timeInMillis);

	public void setMaxDate(long timeInMillis);

	public void setSelectedDate(int year, int monthOfTheYear, int dayOfTheMonth);
}
