/*
 * Inflates a text line with an icon on either its left or its right side, configured from XML
 * attributes for the icon, its side and the text. The attributes are read before the layout is
 * inflated, because the view setup uses the stored values. The icon on the unused side is set to
 * GONE, so it takes no room.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

public class HelpDescriptionItem extends RelativeLayout {

	/**
	 * initIcon compares these numbers with the integer read from the position attribute; RIGHT, 0,
	 * is the default when that attribute is absent.
	 */
	private static class IconPosition {
		private static final int RIGHT = 0;
		private static final int LEFT = 1;
	}

	public static final int RIGHT = IconPosition.RIGHT;
	public static final int LEFT = IconPosition.LEFT;

	private IconView mLeftIcon;
	private IconView mRightIcon;
	private String mIconString;
	private String mDescriptionText;
	private int mIconPosition;
	private TextView mTextView;

	public HelpDescriptionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		handleAttributeSet(context, attrs);
		initViews(context);
	}

	private void handleAttributeSet(Context context, AttributeSet attrs) {
		TypedArray styleAttributes = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.HelpDescriptionItem, 0, 0);
		// These indexes follow the attribute order in R.styleable.HelpDescriptionItem, so
		// reordering that declaration changes which value each index reads.
		final int iconResNumber = 0;
		final int iconPositionNumber = 1;
		final int textTextNumber = 2;
		try {
			mIconString = styleAttributes.getString(iconResNumber);
			mIconPosition = styleAttributes.getInt(iconPositionNumber,
					RIGHT);
			mDescriptionText = styleAttributes.getString(textTextNumber);
		} finally {
			// recycle runs in finally, so the TypedArray is released even when a read throws.
			styleAttributes.recycle();
		}
	}

	private void initViews(Context context) {
		// Inflating with this view as root attaches the children to this layout and returns this
		// view, so the lookups search the new children.
		View view = LayoutInflater.from(context).inflate(
				R.layout.help_description_item_layout, this);
		final int rightIconResId = R.id.right_icon;
		final int leftIconResId = R.id.left_icon;
		if (view != null) {
			mTextView = (TextView) view
					.findViewById(R.id.help_description_text);
			mLeftIcon = (IconView) view.findViewById(leftIconResId);
			mRightIcon = (IconView) view.findViewById(rightIconResId);
		}
		initTextView();
		initIcon();
	}

	private void initTextView() {
		mTextView.setText(mDescriptionText);
	}

	public void setDescriptionText(int resId) {
		mTextView.setText(resId);
	}

	private void initIcon() {
		// A position other than 0 or 1 matches neither case, leaving both icons visible with no
		// icon set.
		switch (mIconPosition) {
		case IconPosition.LEFT:
			setLeftIcon();
			break;
		case IconPosition.RIGHT:
			setRightIcon();
			break;
		}
	}

	private void setLeftIcon() {
		mLeftIcon.setIcon(mIconString);
		mRightIcon.setVisibility(GONE);
	}

	private void setRightIcon() {
		mRightIcon.setIcon(mIconString);
		mLeftIcon.setVisibility(GONE);
	}

	/**
	 * Returns the text from the XML attribute; setDescriptionText does not change this value.
	 */
	public String getDescriptionText() {
		return mDescriptionText;
	}
}
