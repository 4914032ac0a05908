/*
 * Shows a DatePicker in a popup dropped below an anchor view at the anchor's width, and implements
 * DatePickerOverlay so callers can set the selected, minimum and maximum dates. After show(), it
 * waits for the popup content to be laid out and then reports its size to an optional listener.
 * Dismissing reports a size of 0 by 0. activateDismissListener hooks a touch listener on an
 * ancestor of the anchor, so a touch there closes the popup.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.DatePickerOverlay;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.OnSizeChangedListener;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;

public class DatePickerPopup extends PopupWindow implements DatePickerOverlay {

	private View mLayout;
	private DatePicker.OnDateChangedListener mOnDateChangedListener;
	private OnSizeChangedListener mOnSizeChangedListener;
	private View mAnchorView;
	private DatePicker mDatePicker;

	public DatePickerPopup(View anchorView,
			DatePicker.OnDateChangedListener onDateChangedListener) {
		// The anchor's width is still 0 if the anchor has not been laid out; initWidth resets the
		// width once layout is done.
		super(anchorView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		mAnchorView = anchorView;
		mOnDateChangedListener = onDateChangedListener;
		final Context context = anchorView.getContext();
		mLayout = LayoutInflater.from(context).inflate(
				R.layout.date_picker_popup, null);
		setContentView(mLayout);
		initWidth(anchorView);
		initDatePicker();
	}

	private void initWidth(View parent) {
		UiUtils.waitForLayoutPrepared(parent, new LayoutPreparedListener() {

			@Override
			public void onLayoutPrepared(View view) {
				int parentFixedWidth = view.getWidth();
				setWidth(parentFixedWidth);
			}
		});
	}

	private void initDatePicker() {
		mDatePicker = (DatePicker) mLayout.findViewById(R.id.popup_date_picker);
		final int newDividerColorId = R.color.active;
		UiUtils.trySetDatePickerDividerColor(mDatePicker, newDividerColorId);
		UiUtils.tryRemoveDayScroller(mDatePicker);
	}

	@Override
	public void setSelectedDate(int year, int month, int dayOfMonth) {
		// init also installs mOnDateChangedListener on the picker, so each later user change is
		// reported to it.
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

	@Override
	public void show() {
		showAsDropDown(mAnchorView);
		// Sizes are read only after the shown content has been laid out, since width and height
		// are 0 before that.
		waitForSizeChanged();
	}

	private void waitForSizeChanged() {
		UiUtils.waitForLayoutPrepared(mLayout, new LayoutPreparedListener() {

			@Override
			public void onLayoutPrepared(View view) {
				int width = view.getWidth();
				int height = view.getHeight();
				invokeOnSizeChanged(width, height);
			}
		});
	}

	private void invokeOnSizeChanged(int width, int height) {
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChanged(width, height);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Reporting 0 by 0 tells the size listener that the popup no longer takes space.
		invokeOnSizeChanged(0, 0);
	}

	public void activateDismissListener(final Class<?> rootLayoutClass) {
		ViewGroup parent = (ViewGroup) mAnchorView.getParent();
		setOnTouchListenerToParent(parent, rootLayoutClass,
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dismiss();
						return false;
					}
				});
	}

	/**
	 * Climbs from the anchor's parent one level at a time. It sets the listener on the first
	 * ancestor whose class equals rootLayoutClass exactly, or on the first one whose parent is
	 * null if none matches first. The onTouch above returns false, so the touch is not consumed by
	 * the listener.
	 */
	private void setOnTouchListenerToParent(ViewGroup parent,
			final Class<?> rootLayoutClass, View.OnTouchListener listener) {
		ViewParent grandParent = parent.getParent();
		boolean isRoot = grandParent == null
				|| Utils.equals(parent.getClass(), rootLayoutClass);
		if (isRoot) {
			parent.setOnTouchListener(listener);
		} else {
			setOnTouchListenerToParent((ViewGroup) grandParent, rootLayoutClass, listener);
		}
	}

	/**
	 * Returns the height of the content view rather than the popup's configured height, and
	 * returns 0 while mLayout is unset.
	 */
	@Override
	public int getHeight() {
		if (mLayout == null) {
			return 0;
		}
		return mLayout.getHeight();
	}

	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChanged) {
		mOnSizeChangedListener = onSizeChanged;
	}
}
