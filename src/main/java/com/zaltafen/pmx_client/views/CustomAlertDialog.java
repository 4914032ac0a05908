/*
 * Builds a title-less dialog from a fixed layout, then fills in its title, message, buttons and an
 * optional check box through setter calls made after construction. Each button setter inflates a
 * new button and wires its click to the caller's listener with the matching DialogInterface button
 * constant. It then appends the button to one row, so buttons appear in the order they were set
 * and repeated calls add more buttons. Dismissing, whether from a button or directly, runs this
 * class's own dismiss callback after the window closes.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.UiUtils;

public class CustomAlertDialog extends Dialog {

	/**
	 * A no-argument dismiss callback, separate from the platform's
	 * DialogInterface.OnDismissListener; it is held in mOnDismissListener and run from dismiss().
	 */
	public static interface OnDismissListener {
		void onDismiss();
	};

	/**
	 * Horizontal container that receives every added button; it is looked up once in the
	 * constructor, so button setters only work after construction.
	 */
	private LinearLayout mButtonsRow;
	private DisplayMetrics mDisplayMetrics;
	private OnDismissListener mOnDismissListener;

	public CustomAlertDialog(Context context) {
		super(context);
		// The no-title feature has to be requested before setContentView, because the platform
		// rejects feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert_dialog_layout);
		// Density and the button row must be ready before any button setter runs, since addButton
		// and createButtonLayoutParams read both fields.
		initDensity();
		initViews();
	}

	private void initDensity() {
		mDisplayMetrics = getContext().getResources().getDisplayMetrics();
	}

	private void initViews() {
		mButtonsRow = (LinearLayout) findViewById(R.id.custom_alert_dialog_buttons_row);
	}

	@Override
	public void setTitle(int resid) {
		TextView titleTextView = (TextView) findViewById(R.id.custom_alert_dialog_title);
		titleTextView.setText(resid);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView titleTextView = (TextView) findViewById(R.id.custom_alert_dialog_title);
		titleTextView.setText(title);
	}

	public void setMessage(int resId) {
		TextView messageTextView = (TextView) findViewById(R.id.custom_alert_dialog_message);
		messageTextView.setText(resId);
	}

	public void setMessage(String text) {
		TextView messageTextView = (TextView) findViewById(R.id.custom_alert_dialog_message);
		messageTextView.setText(text);
	}

	/**
	 * When autoDismiss is false the dialog stays open after the listener runs, leaving the caller
	 * to close it.
	 */
	public void setPositiveButton(int resId,
			final DialogInterface.OnClickListener onClickListener,
			final boolean autoDismiss) {
		final Button positiveButton = createButton(resId);
		final int positiveButtonOnClickListenerWhich = DialogInterface.BUTTON_POSITIVE;
		setButtonOnClickListener(positiveButton, onClickListener,
				positiveButtonOnClickListenerWhich, autoDismiss);
		addButton(positiveButton);
	}

	public void setPositiveButton(int resId,
			DialogInterface.OnClickListener onClickListener) {
		final boolean autoDismiss = true;
		setPositiveButton(resId, onClickListener, autoDismiss);
	}

	/**
	 * The button is inflated with no parent, so it gets its layout params only when addButton
	 * attaches it to the row.
	 */
	private Button createButton(int buttonTextId) {
		Button button = (Button) LayoutInflater.from(getContext()).inflate(
				R.layout.custom_alert_dialog_button_layout, null);
		button.setText(buttonTextId);
		return button;
	}

	/**
	 * OnClickListener here resolves to DialogInterface.OnClickListener, which Dialog inherits from
	 * DialogInterface. The listener runs before dismiss, so it still sees the dialog open. A null
	 * listener still lets the button close the dialog when autoDismiss is true.
	 */
	private void setButtonOnClickListener(View positiveButton,
			final OnClickListener onClickListener, final int which,
			final boolean autoDismiss) {
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				invokeOnClickListener(onClickListener, which);
				if (autoDismiss) {
					dismiss();
				}
			}
		});
	}

	private void invokeOnClickListener(final OnClickListener onClickListener,
			final int which) {
		if (onClickListener != null) {
			onClickListener.onClick(CustomAlertDialog.this, which);
		}
	}

	private void addButton(Button button) {
		LinearLayout.LayoutParams params = createButtonLayoutParams();
		mButtonsRow.addView(button, params);
	}

	/**
	 * Gives every button a 15 dp margin on all four sides, converted to pixels with the display
	 * density and truncated; at density 1.5 that is 22.5, cast to 22 px.
	 */
	private LinearLayout.LayoutParams createButtonLayoutParams() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (15 * mDisplayMetrics.density);
		params.rightMargin = (int) (15 * mDisplayMetrics.density);
		params.topMargin = (int) (15 * mDisplayMetrics.density);
		params.bottomMargin = (int) (15 * mDisplayMetrics.density);
		return params;
	}

	public void setNegativeButton(int buttonTextId,
			OnClickListener onClickListener, boolean autoDismiss) {
		Button negativeButton = createButton(buttonTextId);
		final int negativeButtonOnClickListenerWhich = DialogInterface.BUTTON_NEGATIVE;
		setButtonOnClickListener(negativeButton, onClickListener,
				negativeButtonOnClickListenerWhich, autoDismiss);
		addButton(negativeButton);
	}

	public void setNegativeButton(int buttonTextId,
			OnClickListener onClickListener) {
		final boolean autoDismiss = true;
		setNegativeButton(buttonTextId, onClickListener, autoDismiss);
	}

	public void setNeutralButton(int buttonTextId,
			OnClickListener onClickListener, boolean autoDismiss) {
		Button neutralButton = createButton(buttonTextId);
		final int neutralButtonOnClickListenerWhich = DialogInterface.BUTTON_NEUTRAL;
		setButtonOnClickListener(neutralButton, onClickListener,
				neutralButtonOnClickListenerWhich, autoDismiss);
		addButton(neutralButton);
	}

	public void setNeutralButton(int buttonTextId,
			OnClickListener onClickListener) {
		final boolean autoDismiss = true;
		setNeutralButton(buttonTextId, onClickListener, autoDismiss);
	}

	/**
	 * Appends the check box as the last child of the dialog's root layout, centred horizontally,
	 * so calling this again adds another box. The UiUtils tint is applied after the view is
	 * attached, passing the dialog_text colour.
	 */
	public void setCheckBox(int textId, CompoundButton.OnCheckedChangeListener listener) {
		Context context = getContext();
		CheckBox checkBox = (CheckBox) LayoutInflater.from(context).inflate(
				R.layout.custom_alert_dialog_check_box_layout, null);
		final LinearLayout layout = (LinearLayout) findViewById(R.id.custom_alert_dialog_layout);
		int activeColor = context.getResources().getColor(R.color.dialog_text);
		checkBox.setText(textId);
		checkBox.setOnCheckedChangeListener(listener);
		LinearLayout.LayoutParams params = createCheckBoxLayoutParams();
		layout.addView(checkBox, params);
		UiUtils.setCheckBoxColor(checkBox,
				R.drawable.apptheme_btn_check_holo_light_selector, activeColor);
	}

	private LinearLayout.LayoutParams createCheckBoxLayoutParams() {
		final int gravity;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		gravity = Gravity.CENTER_HORIZONTAL;
		params.gravity = gravity;
		return params;
	}

	/**
	 * This overloads rather than overrides Dialog.setOnDismissListener, because it takes this
	 * class's own interface; passing null turns the callback off.
	 */
	public void setOnDismissListener(OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}

	/**
	 * The callback runs after super.dismiss() on every call of this method, including the
	 * auto-dismiss from a button.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		invokeOnDismissListener();
	}

	private void invokeOnDismissListener() {
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss();
		}
	}
}
