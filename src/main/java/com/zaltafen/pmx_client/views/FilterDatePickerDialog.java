/*
 * Shows a date picker in a title-less dialog that is 80 percent of the screen wide, with OK and
 * cancel buttons, behind the DatePickerOverlay interface. setSelectedDate records the year and
 * month and gives the change listener to the picker, so user changes are reported as they happen.
 * OK only closes the dialog, while cancel first reports the recorded year and month with day 1 and
 * then closes it.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.DatePickerOverlay;
import com.zaltafen.pmx_client.utils.UiUtils;

public class FilterDatePickerDialog extends Dialog implements View.OnClickListener,
		DatePickerOverlay {

	private static final String LOG_TAG = FilterDatePickerDialog.class
			.getSimpleName();

	private DatePicker mDatePicker;
	private static final double WIDTH_PERCENTAGE = 0.8;

	private int mSelectedYear;

	private int mSelectedMonth;

	private DatePicker.OnDateChangedListener mOnDateChangedListener;

	public FilterDatePickerDialog(Context context,
			DatePicker.OnDateChangedListener onDateChangedListener) {
		super(context, R.style.DialogEditTextTheme);
		mOnDateChangedListener = onDateChangedListener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter_date_picker_dialog);
		setDialogWidth();
		initViews();
	}

	private void setDialogWidth() {
		// Example: a screen 1080 px wide gives a window 864 px wide; the height follows the
		// content.
		final float screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		final int windowWidth = (int) (screenWidth * WIDTH_PERCENTAGE);
		getWindow().setLayout(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void initViews() {
		initDatePicker();
		initButtons();
	}

	private void initDatePicker() {
		mDatePicker = (DatePicker) findViewById(R.id.filter_date_picker_dialog_date_picker);
		final int newDividerColorId = R.color.active;
		UiUtils.trySetDatePickerDividerColor(mDatePicker, newDividerColorId);
		UiUtils.tryRemoveDayScroller(mDatePicker);
	}

	private void initButtons() {
		initButton(R.id.filter_date_picker_dialog_ok_button);
		initButton(R.id.filter_date_picker_dialog_cancel_button);
	}

	/**
	 * Both buttons use this dialog as their click listener, and onClick tells them apart by id.
	 */
	private void initButton(int okButtonId) {
		View okButton = findViewById(okButtonId);
		okButton.setOnClickListener(this);
	}

	@Override
	public void setSelectedDate(int year, int month, int dayOfMonth) {
		mSelectedYear = year;
		mSelectedMonth = month;
		mDatePicker.init(year, month, dayOfMonth, mOnDateChangedListener);
	}

	@Override
	public void setMinDate(long milliseconds) {
		mDatePicker.setMinDate(milliseconds);
	}

	@Override
	public void setMaxDate(long milliseconds) {
		mDatePicker.setMaxDate(milliseconds);
	}

	/**
	 * Both this method and getWidth return 0, so callers of the overlay interface get no size from
	 * this dialog.
	 */
	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.filter_date_picker_dialog_ok_button) {
			onClickOK();
		} else {
			onClickCancel();
		}
	}

	private void onClickOK() {
		dismiss();
	}

	/**
	 * If setSelectedDate was never called, the reported year and month are both 0.
	 */
	private void onClickCancel() {
		if (mOnDateChangedListener != null) {
			final int selectedDay = 1;
			mOnDateChangedListener.onDateChanged(mDatePicker, mSelectedYear,
					mSelectedMonth, selectedDay);
		}
		dismiss();
	}
}
