/*
 * Draws a button row with optional icons on both sides of a single-line text, configured from XML
 * attributes and changeable through setters, with optional divider lines at the top and bottom
 * edges. The constructor builds the divider paint, reads the attributes into fields, and then
 * inflates the layout and applies those fields; the last step depends on the second. Visibility
 * flags for the icons are kept next to the views and are returned by the is*Visible getters.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;

public class IconButton extends RelativeLayout {

	private IconView mLeftIcon;
	private IconView mRightIcon;
	private String mLeftIconString;
	private String mRightIconString;
	private String mButtonText;
	private TextView mTextView;
	private float mSize;
	private int mTextColor;
	private boolean mCenterText;
	private boolean mShowTopDivider;
	private boolean mShowBottomDivider;
	private boolean mIsRightIconVisible;
	private boolean mIsLeftIconVisible;
	private Paint mPaint;
	private int mIconColor;

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		handleAttributeSet(context, attrs);
		initViews(context);
	}

	/**
	 * The stroke is 1 dp rounded up to whole pixels: at density 1.5 that is 1.5, which Math.ceil
	 * turns into 2.
	 */
	private void initPaint() {
		final int antiAlias = Paint.ANTI_ALIAS_FLAG;
		final int strokeWith = 1;
		mPaint = new Paint(antiAlias);
		mPaint.setStrokeWidth((float) Math.ceil(strokeWith
				* PMXApplication.getDisplayMetrics().density));
		mPaint.setColor(getResources()
				.getColor(R.color.kiosk_grid_background));
	}

	private void handleAttributeSet(Context context, AttributeSet attrs) {
		final TypedArray styledAttributes = context.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0);
		// These indexes follow the attribute order in R.styleable.IconButton, where the
		// center-text flag is at 5 and the icon colour at 6, not in the order the fields are read
		// below.
		final int attributeSetIndexLeftIcon = 0;
		final int attributeSetIndexRightIcon = 1;
		final int attributeSetIndexText = 2;
		final int attributeSetIndexSize = 3;
		final int attributeSetIndexTextColor = 4;
		final int attributeSetIndexCenterText = 5;
		final int attributeSetIndexIconColor = 6;
		final int attributeSetIndexDividerTop = 7;
		final int attributeSetIndexDividerBottom = 8;
		try {
			mLeftIconString = styledAttributes
					.getString(attributeSetIndexLeftIcon);
			// An icon counts as visible only when its attribute gives a non-empty string.
			mIsLeftIconVisible = !TextUtils.isEmpty(mLeftIconString);
			mRightIconString = styledAttributes
					.getString(attributeSetIndexRightIcon);
			mIsRightIconVisible = !TextUtils.isEmpty(mRightIconString);
			mButtonText = styledAttributes.getString(attributeSetIndexText);
			// When no size attribute is set, the default is the plain number from an integer
			// resource.
			mSize = styledAttributes.getDimension(attributeSetIndexSize,
					getResources().getInteger(R.integer.default_icon_button_size));
			mTextColor = styledAttributes.getColor(attributeSetIndexTextColor,
					getResources().getColor(R.color.text_color_light));
			mIconColor = styledAttributes.getColor(
					attributeSetIndexIconColor,
					getResources().getColor(R.color.text_color_light));
			mCenterText = styledAttributes.getBoolean(
					attributeSetIndexCenterText, false);
			mShowTopDivider = styledAttributes.getBoolean(
					attributeSetIndexDividerTop, false);
			mShowBottomDivider = styledAttributes.getBoolean(
					attributeSetIndexDividerBottom, false);

		} finally {
			styledAttributes.recycle();
		}
	}

	private void initViews(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.icon_button_layout, this);
		if (view != null) {
			mTextView = (TextView) view.findViewById(R.id.button_text);
			mLeftIcon = (IconView) view
					.findViewById(R.id.left_icon);
			mRightIcon = (IconView) view
					.findViewById(R.id.right_icon);
		}
		initTextView();
		initLeftIcon();
		initRightIcon();
	}

	/**
	 * An icon without a string is made INVISIBLE rather than GONE, so it still takes room. It gets
	 * the other icon's glyph with the same size and colour, so both sides reserve the same room.
	 * If neither string is set, both icons stay empty.
	 */
	private void initLeftIcon() {
		initView(mLeftIcon, mLeftIconString, mIconColor, mSize);
		if (!mIsLeftIconVisible) {
			mLeftIcon.setVisibility(INVISIBLE);
			mLeftIcon.setText(mRightIconString);
		}
	}

	private void initRightIcon() {
		initView(mRightIcon, mRightIconString, mIconColor, mSize);
		if (!mIsRightIconVisible) {
			mRightIcon.setVisibility(INVISIBLE);
			mRightIcon.setText(mLeftIconString);
		}
	}

	/**
	 * The text is kept to one line and cut with an ellipsis at the end; it is centred horizontally
	 * only when the center-text attribute is true.
	 */
	private void initTextView() {
		initView(mTextView, mButtonText, mTextColor, mSize);
		int gravity;
		if (mCenterText) {
			gravity = Gravity.CENTER_HORIZONTAL;
		} else {
			gravity = Gravity.NO_GRAVITY;
		}
		mTextView.setGravity(gravity);
		mTextView.setEllipsize(TextUtils.TruncateAt.END);
		mTextView.setSingleLine();
		final int maxLines = 1;
		mTextView.setMaxLines(maxLines);
	}

	private void initView(TextView textView, String text, int textColor,
			float textSize) {
		textView.setText(text);
		textView.setTextSize(textSize);
		textView.setTextColor(textColor);
	}

	/**
	 * Makes the icon VISIBLE even for an empty string, but records it as not visible, so
	 * isRightIconVisible reports false for empty input; setLeftIcon behaves the same way.
	 */
	public void setRightIcon(String rightIcon) {
		mRightIcon.setIcon(rightIcon);
		mRightIcon.setVisibility(VISIBLE);
		boolean isVisible = !TextUtils.isEmpty(rightIcon);
		mIsRightIconVisible = isVisible;
	}

	public void setLeftIcon(String leftIcon) {
		mLeftIcon.setIcon(leftIcon);
		mLeftIcon.setVisibility(VISIBLE);
		boolean isVisible = !TextUtils.isEmpty(leftIcon);
		mIsLeftIconVisible = isVisible;
	}

	/**
	 * The show and hide methods change only the visibility and its flag, and keep the current
	 * glyph.
	 */
	public void showLeftIcon() {
		mIsLeftIconVisible = true;
		mLeftIcon.setVisibility(VISIBLE);
	}

	public void hideLeftIcon() {
		mIsLeftIconVisible = false;
		mLeftIcon.setVisibility(INVISIBLE);
	}

	public void showRightIcon() {
		mIsRightIconVisible = true;
		mRightIcon.setVisibility(VISIBLE);
	}

	public void hideRightIcon() {
		mIsRightIconVisible = false;
		mRightIcon.setVisibility(INVISIBLE);
	}

	public void setText(String text) {
		mButtonText = text;
		mTextView.setText(mButtonText);
	}

	/**
	 * Each divider spans the full width and uses the paint from initPaint; whether it is drawn
	 * depends on its flag at draw time.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawTopDivider(canvas);
		drawBottomDivider(canvas);
	}

	private void drawBottomDivider(Canvas canvas) {
		if (mShowBottomDivider) {
			canvas.drawLine(0, getHeight(), getWidth(), getHeight(), mPaint);
		}
	}

	private void drawTopDivider(Canvas canvas) {
		final float startX = 0;
		final float startY = 0;
		if (mShowTopDivider) {
			canvas.drawLine(startX, startY, getWidth(), startY, mPaint);
		}
	}

	/**
	 * Only the flag changes here; the line shows up the next time this view is drawn.
	 */
	public void showTopDivider() {
		mShowTopDivider = true;
		requestLayout();
	}

	public boolean isLeftIconVisible() {
		return mIsLeftIconVisible;
	}

	public boolean isRightIconVisible() {
		return mIsRightIconVisible;
	}

	public String getLeftIconString() {
		return mLeftIconString;
	}

	public String getRightIconString() {
		return mRightIconString;
	}

	public String getButtonText() {
		return mButtonText;
	}

	/**
	 * Animates to the absolute angle given, not by that amount, over durationMillis with an
	 * overshoot interpolator, so the icon swings past the target before it settles; calling this
	 * with 180 twice leaves the icon at 180.
	 */
	public void rotateRightIcon(int degrees, int durationMillis) {
		mRightIcon
				.animate()
				.setDuration(durationMillis)
				.rotation(degrees)
				.setInterpolator(
						AnimationUtils.loadInterpolator(getContext(),
								android.R.interpolator.overshoot));
	}

	public void rotateLeftIcon(int degrees, int durationMillis) {
		mLeftIcon
				.animate()
				.setDuration(durationMillis)
				.rotation(degrees)
				.setInterpolator(
						AnimationUtils.loadInterpolator(getContext(),
								android.R.interpolator.overshoot));
	}

	/**
	 * Sets the angle at once, with no animation; a later rotate call animates from this angle.
	 */
	public void setLeftIconRotation(int degrees) {
		mLeftIcon.setRotation(degrees);
	}

	public void setRightIconRotation(int degrees) {
		mRightIcon.setRotation(degrees);
	}

	public void hideTopDivider() {
		mShowTopDivider = false;
		requestLayout();
	}

	public void hideBottomDivider() {
		mShowBottomDivider = false;
		requestLayout();
	}
}
