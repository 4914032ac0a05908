/*
 * Shows a full-screen filter overlay over a blurred copy of the screen behind it, where the user
 * picks a month range. The range is held as month indices counted from January of the earliest
 * publish year. The seek bar, the two date buttons and the two date picker overlays share these
 * indices, and a change made on one is copied to the others. onCreate fixes the month bounds
 * before onCreateView builds the views and loads the stored selection in the background. Apply and
 * reset first write to the database; when that finishes, the overlay animates out, pops the back
 * stack and posts events on the bus.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.exceptions.ScreenViewIsNullException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.interfaces.DatePickerOverlay;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.BaseAnimationEndListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.MovementGestureHandler;
import com.zaltafen.pmx_client.listener.MovementGestureListener;
import com.zaltafen.pmx_client.listener.OnSizeChangedListener;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.utils.Blur;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.CloseFilterOverlayEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DeactivateFilterIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterClosedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.views.DatePickerPopup;
import com.zaltafen.pmx_client.views.FilterDatePickerDialog;
import com.zaltafen.pmx_client.views.RangeSeekBar;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Receives clicks from the date, close, reset and apply buttons, value changes from the date seek
 * bar, and swipe callbacks from the scroll view's gesture handler.
 */
public class FilterOverlayFragment
	extends BaseFragment
	implements View.OnClickListener, RangeSeekBar.OnRangeSeekBarChangeListener<Integer>, MovementGestureListener
{
	/**
	 * onRangeSeekBarValuesChanged uses this tag to recognise the date seek bar.
	 */
	public static final String DATE_RANGE_SEEKBAR_TAG = "date_range_seekbar";
	/**
	 * Duration in milliseconds for icon rotations and for moving the button row.
	 */
	public static final int ANIMATION_DURATION = 300;

	private static final String LOG_TAG = FilterOverlayFragment.class.getSimpleName();
	public static final String BUNDLE_KEY_IS_SEARCH_FILTER = "bundle_key_is_search_filter";
	public static final String BUNDLE_KEY_SEARCH_PHRASE = "bundle_key_search_phrase";

	private boolean mIsSearchFilter;
	private String mSearchPhrase;

	private SlidingMenu mSlidingMenu;
	private View mLayoutContainer;

	private RangeSeekBar<Integer> mDateRangeSeekBar;

	/**
	 * Bounds of the selectable range. The "from" pair comes from the earliest publish date and the
	 * "to" pair from today's month. Every seek bar index is measured from January of mYearFrom.
	 */
	private int mYearFrom;
	private int mYearTo;
	private int mMonthFrom;
	private int mMonthTo;
	/**
	 * Month names from the default locale, indexed 0 to 11 like Calendar.MONTH.
	 */
	private String[] mMonths;

	private Button mDateFromButton;
	private View mDateFromButtonIcon;
	private Button mDateToButton;
	private View mDateToButtonIcon;

	/**
	 * On phones these are dialogs and on larger screens popups anchored to the date buttons;
	 * initDatePickerOverlays picks the kind.
	 */
	private DatePickerOverlay mDateFromPickerOverlay;
	private DatePickerOverlay mDateToPickerOverlay;

	private ImageView mBackgroundImage;
	private View mViewsContainer;
	private View mBackgroundOverlay;

	/**
	 * Sets no arguments, so initArguments leaves mIsSearchFilter false and mSearchPhrase null.
	 */
	public static FilterOverlayFragment instantiateForCategories(final Context context)
	{
		return (FilterOverlayFragment) instantiate(context, FilterOverlayFragment.class.getName());
	}

	public static FilterOverlayFragment instantiateWithSearchPhrase(final Context context, final String currentSearchPhrase)
	{
		FilterOverlayFragment fragment = (FilterOverlayFragment) instantiate(context, FilterOverlayFragment.class.getName());
		Bundle arguments = new Bundle();
		arguments.putBoolean(BUNDLE_KEY_IS_SEARCH_FILTER, true);
		arguments.putString(BUNDLE_KEY_SEARCH_PHRASE, currentSearchPhrase);

		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The bounds must be known before onCreateView, which builds the seek bar and button
		// labels from them.
		initArguments();
		initFilterDates();
	}

	private void initArguments()
	{
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			mIsSearchFilter = arguments.getBoolean(BUNDLE_KEY_IS_SEARCH_FILTER);
			mSearchPhrase = arguments.getString(BUNDLE_KEY_SEARCH_PHRASE);
		}
	}

	private void initFilterDates()
	{
		initYearTo();
		initYearFrom();
	}

	/**
	 * Only the month and year of the current date are read; they become the upper bound of the
	 * range.
	 */
	private void initYearTo()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		mMonthTo = calendar.get(Calendar.MONTH);
		mYearTo = calendar.get(Calendar.YEAR);
	}

	/**
	 * Reads the month and year of the earliest stored publish date; this month is the lowest index
	 * the seek bar allows.
	 */
	private void initYearFrom()
	{
		Calendar calendar = Calendar.getInstance();
		Date date = getEarliestPublishDate();
		calendar.clear();
		calendar.setTime(date);

		mMonthFrom = calendar.get(Calendar.MONTH);
		mYearFrom = calendar.get(Calendar.YEAR);
	}

	/**
	 * If the database query throws SQLException, a fixed date from Utils.createDate is used so
	 * that the range still has a lower bound.
	 */
	private Date getEarliestPublishDate()
	{
		Date date;
		try
		{
			date = DatabaseHelper.getEarliestPublishDate();
		}
		catch (SQLException e)
		{
			date = Utils.createDate(2000,0,1);
		}
		return date;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.filter_overlay_fragment, container, false);
		initViews(view);
		return view;
	}

	/**
	 * The order matters. mMonths must exist before the button labels are set, the buttons before
	 * the popups anchored to them, and the seek bar before the picker overlays read its selected
	 * values.
	 */
	private void initViews(View view)
	{
		initSlidingMenu();
		initLayoutContainer(view);
		addLayoutContainerToSlidingMenuAsIgnored();
		initMonths();
		handleInitBackgroundBitmapAsync(view);
		initScrollViewTouchListener(view);
		initRotatingIcons(view);
		initDateRangeButtons(view);
		initOtherButtons(view);
		initRangeSeekBars(view);
		handleInitDatePickerOverlays(view);
		handleAnimateViewsInAfterLayoutIsPrepared(view);
		tryApplyCurrentFilterToViewsAsync();
	}

	/**
	 * Only a MainActivity host supplies a sliding menu; with any other host mSlidingMenu stays
	 * null and the ignore-view calls are skipped.
	 */
	private void initSlidingMenu()
	{
		Activity activity = getActivity();
		if (activity instanceof MainActivity)
		{
			MainActivity mainActivity = (MainActivity) activity;
			mSlidingMenu = mainActivity.getSlidingMenu();
		}
	}

	private void initLayoutContainer(View view)
	{
		mLayoutContainer = view.findViewById(R.id.filter_overlay_fragment_layout);
	}

	private void addLayoutContainerToSlidingMenuAsIgnored()
	{
		// Marking the overlay as an ignored view stops the sliding menu from reacting to touches
		// inside it.
		if (mSlidingMenu != null)
			mSlidingMenu.addIgnoredView(mLayoutContainer);
	}

	private void initMonths()
	{
		mMonths = new DateFormatSymbols().getMonths();
	}

	/**
	 * The screenshot is taken at once, but blurring waits for layout, because cropping needs the
	 * measured size of the background image view.
	 */
	private void handleInitBackgroundBitmapAsync(View view)
	{
		//get screenshot of current screen behind this fragment; if for any reason it is null
		//then it gets replaced with just a simple color bitmap
		final Bitmap screenshot = getScreenshotBitmap();

		mBackgroundImage = (ImageView) view.findViewById(R.id.filter_overlay_fragment_background_image);
		UiUtils.waitForLayoutPrepared(mBackgroundImage, new LayoutPreparedListener()
		{
			@Override
			public void onLayoutPrepared(View preparedView)
			{
				initBackgroundBitmapAsync(screenshot);
			}
		});
	}

	private Bitmap getScreenshotBitmap()
	{
		Bitmap screenshot;
		try
		{
			screenshot = ImageUtils.getScreenshotBitmap(getActivity());
		}
		catch (ScreenViewIsNullException e)
		{
			screenshot = createPlainBackgroundBitmap(getResources());
		}
		return screenshot;
	}

	private void initBackgroundBitmapAsync(final Bitmap screenshot)
	{
		final Resources resources = getResources();
		// Blurring runs off the main thread. onPostExecute returns without touching views if the
		// fragment is no longer attached to an activity.
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				return createBackgroundBitmap(resources, screenshot);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				if (getActivity() == null)
					return;
				setBackgroundImageWithFadeAnimation(bitmap);
			}
		});
	}

	/**
	 * Any exception thrown while cropping, scaling or blurring gives a plain coloured bitmap
	 * instead, so the overlay always gets a background.
	 */
	private Bitmap createBackgroundBitmap(Resources resources, Bitmap screenshot)
	{
		Bitmap backgroundBitmap;
		try
		{
			backgroundBitmap = createBlurredBackgroundBitmap(screenshot);
		}
		catch (Exception e)
		{
			backgroundBitmap = createPlainBackgroundBitmap(resources);
		}
		return backgroundBitmap;
	}

	private Bitmap createBlurredBackgroundBitmap(Bitmap screenshot) throws Exception
	{
		Bitmap bitmap = getCroppedBackgroundBitmap(screenshot);

		//shrink bitmap to a quarter of its size first, for speed-up of blur algorithm
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, false);

		return Blur.getBitmapBlurredWithMath(bitmap, 5);
	}

	/**
	 * Keeps the bottom part of the screenshot that lies under the background image view. For
	 * example, a 1920 px decor view and a 1700 px image give a crop that starts at y = 220.
	 */
	private Bitmap getCroppedBackgroundBitmap(Bitmap screenshot)
	{
		View rootView = getActivity().getWindow().getDecorView();
		int decorViewHeight = rootView.getHeight();
		int backgroundImageHeight = mBackgroundImage.getHeight();

		return Bitmap.createBitmap(screenshot, 0, decorViewHeight - backgroundImageHeight,
								   mBackgroundImage.getWidth(), backgroundImageHeight);
	}

	/**
	 * Builds a screen-sized RGB_565 bitmap filled with the toolbar background colour; it is used
	 * when no screenshot can be taken or blurring fails.
	 */
	private Bitmap createPlainBackgroundBitmap(Resources resources)
	{
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.RGB_565);
		int wrapperBackgroundColor = resources.getColor(R.color.kiosk_toolbar_background);
		return ImageUtils.createColoredBitmap(bitmap, wrapperBackgroundColor);
	}

	private void setBackgroundImageWithFadeAnimation(Bitmap bitmap)
	{
		mBackgroundImage.setImageBitmap(bitmap);

		Animation fadeAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		mBackgroundImage.startAnimation(fadeAnimation);
	}

	/**
	 * Every touch-down on the scroll view first closes any open date picker. The touch then goes
	 * to the gesture detector, which reports a downward swipe to onSwipedDown, and the detector's
	 * result decides whether the touch is consumed.
	 */
	private void initScrollViewTouchListener(View view)
	{
		View scrollView = view.findViewById(R.id.filter_overlay_fragment_scroll_view);
		MovementGestureHandler movementGestureHandler = new MovementGestureHandler(this);
		final GestureDetector gestureDetector = new GestureDetector(mContext, movementGestureHandler);

		View.OnTouchListener touchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				handleDismissDatePickerOverlays(event);
				return gestureDetector.onTouchEvent(event);
			}
		};

		scrollView.setOnTouchListener(touchListener);
	}

	private void handleDismissDatePickerOverlays(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			dismissDatePickerOverlays();
	}

	private void dismissDatePickerOverlays()
	{
		dismissDatePickerOverlayIfNeeded(mDateFromPickerOverlay, mDateFromButtonIcon);
		dismissDatePickerOverlayIfNeeded(mDateToPickerOverlay, mDateToButtonIcon);
	}

	private void dismissDatePickerOverlayIfNeeded(DatePickerOverlay pickerOverlay, View buttonIcon)
	{
		// Opening a picker turns its icon to 180 degrees, so the icon is turned back to 0 when the
		// picker closes.
		if (pickerOverlay.isShowing())
		{
			//reset possibly rotated 180°
			rotateIcon(buttonIcon, 0);
			pickerOverlay.dismiss();
		}
	}

	private void rotateIcon(View icon, int rotate)
	{
		// A ViewPropertyAnimator starts on its own, with no explicit start call.
		icon.animate()
			.rotation(rotate)
			.setDuration(FilterOverlayFragment.ANIMATION_DURATION)
			.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.overshoot));
	}

	/**
	 * The arrow icons are shown only on non-phone screens; both visibility expressions give the
	 * same result.
	 */
	private void initRotatingIcons(View view)
	{
		boolean isPhone = Utils.isPhoneScreen();
		mDateFromButtonIcon = view.findViewById(R.id.filter_overlay_fragment_date_from_button_icon);
		mDateToButtonIcon = view.findViewById(R.id.filter_overlay_fragment_date_to_button_icon);
		mDateFromButtonIcon.setVisibility(isPhone ? View.GONE : View.VISIBLE);
		mDateToButtonIcon.setVisibility(!isPhone ? View.VISIBLE : View.GONE);
	}

	private void initDateRangeButtons(View view)
	{
		mDateFromButton = (Button) view.findViewById(R.id.filter_overlay_fragment_date_from_button);
		mDateToButton = (Button) view.findViewById(R.id.filter_overlay_fragment_date_to_button);

		// The labels first show the full range, from the earliest month to the current month.
		setDateRangeTexts(getDateRangeSeekBarMinValue(), getDateRangeSeekBarMaxValue());

		mDateFromButton.setOnClickListener(this);
		mDateToButton.setOnClickListener(this);
	}

	/**
	 * Because index 0 is January of mYearFrom, the lowest allowed index is simply mMonthFrom; for
	 * April it is 3.
	 */
	private int getDateRangeSeekBarMinValue()
	{
		return mMonthFrom;
	}

	private int getDateRangeSeekBarMaxValue()
	{
		return calcDateRangeSeekBarMaxValue(mYearTo, mYearFrom, mMonthTo);
	}

	/**
	 * Counts months from January of yearFrom. With 2010 to June 2014 the result is 12 × 4 + 5 =
	 * 53.
	 */
	private int calcDateRangeSeekBarMaxValue(int yearTo, int yearFrom, int monthTo)
	{
		return 12 * (yearTo - yearFrom) + monthTo;
	}

	/**
	 * Index 53 with mYearFrom 2010 gives year 2010 + 53 / 12 = 2014 and month 53 % 12 = 5, which
	 * is June.
	 */
	private void setDateRangeTexts(int minValue, int maxValue)
	{
		//for actual year and month derive the year and month from min and max seekbar values
		int yearFrom = getYearFromAsInt(minValue);
		int yearTo = getYearToAsInt(maxValue);
		int monthFrom = getMonthFromAsInt(minValue);
		int monthTo = getMonthToAsInt(maxValue);

		mDateFromButton.setText(mMonths[monthFrom] + " " + yearFrom);
		mDateToButton.setText(mMonths[monthTo] + " " + yearTo);
	}

	private int getYearFromAsInt(int monthRangeValue)
	{
		return mYearFrom + monthRangeValue / 12;
	}

	/**
	 * Both ends are measured from mYearFrom, so this uses the same base as getYearFromAsInt.
	 */
	private int getYearToAsInt(int monthRangeValue)
	{
		return mYearFrom + monthRangeValue / 12;
	}

	private int getMonthFromAsInt(int monthRangeValue)
	{
		return monthRangeValue % 12;
	}

	private int getMonthToAsInt(int monthRangeValue)
	{
		return monthRangeValue % 12;
	}

	private void initOtherButtons(View view)
	{
		View closeButton = view.findViewById(R.id.filter_overlay_fragment_close_button);
		View resetButton = view.findViewById(R.id.filter_overlay_fragment_reset_button);
		View applyButton = view.findViewById(R.id.filter_overlay_fragment_apply_button);

		closeButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		applyButton.setOnClickListener(this);
	}

	private void initRangeSeekBars(View view)
	{
		initDateRangeSeekBar(view, R.id.filter_overlay_fragment_date_seekbar_container);
	}

	private void initDateRangeSeekBar(View view, int seekBarContainerId)
	{
		int minValue = getDateRangeSeekBarMinValue();
		int maxValue = getDateRangeSeekBarMaxValue();

		mDateRangeSeekBar = createRangeSeekBar(DATE_RANGE_SEEKBAR_TAG, minValue, maxValue);
		mDateRangeSeekBar.setId(R.id.filter_overlay_date_range_seekbar);
		addRangeSeekBarToLayout(view, seekBarContainerId, mDateRangeSeekBar);
		setDateRangeSeekBarMinAndMaxValue(minValue, maxValue);
	}

	private RangeSeekBar<Integer> createRangeSeekBar(String tag, int minValue, int maxValue)
	{
		// The seek bar's absolute bounds are fixed at construction; only the selected values
		// change later.
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<>(minValue, maxValue, getActivity());
		seekBar.setTag(tag);
		seekBar.setRangeColor(getResources().getColor(R.color.active));
		seekBar.setNoRangeColor(getResources().getColor(R.color.white));
		// With notify-while-dragging on, the labels and pickers follow the thumbs during a drag
		// and not only when the thumb is released.
		seekBar.setNotifyWhileDragging(true);
		seekBar.setOnRangeSeekBarChangeListener(this);
		return seekBar;
	}

	private void addRangeSeekBarToLayout(View view, int seekBarContainerId, RangeSeekBar<Integer> rangeSeekBar)
	{
		ViewGroup container = (ViewGroup) view.findViewById(seekBarContainerId);
		//padding of 20dp
		int padding = (int) (20 * PMXApplication.getDisplayMetrics().density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(padding, padding, padding, 0);
		container.addView(rangeSeekBar, params);
	}

	private void setDateRangeSeekBarMinAndMaxValue(int minValue, int maxValue)
	{
		mDateRangeSeekBar.setSelectedMinValue(minValue);
		mDateRangeSeekBar.setSelectedMaxValue(maxValue);
	}

	private void handleInitDatePickerOverlays(View view)
	{
		initDatePickerOverlays(view);
		// The "to" picker uses day 28, a day that exists in every month.
		mDateFromPickerOverlay.setSelectedDate(getSelectedYearFromAsInt(), getSelectedMonthFromAsInt(), 1);
		mDateToPickerOverlay.setSelectedDate(getSelectedYearToAsInt(), getSelectedMonthToAsInt(), 28);
	}

	/**
	 * On non-phone screens the popups also need a size listener, so the surrounding container can
	 * grow while a popup is open.
	 */
	private void initDatePickerOverlays(View view)
	{
		boolean isPhone = Utils.isPhoneScreen();
		if (isPhone)
		{
			mDateFromPickerOverlay = new FilterDatePickerDialog(mContext, createDateFromChangedListener());
			mDateToPickerOverlay = new FilterDatePickerDialog(mContext, createDateToChangedListener());
		}
		else
		{
			mDateFromPickerOverlay = new DatePickerPopup(mDateFromButton, createDateFromChangedListener());
			mDateToPickerOverlay = new DatePickerPopup(mDateToButton, createDateToChangedListener());
			initOnSizeChangedListener(view);
		}
	}

	private void initOnSizeChangedListener(final View view)
	{
		// The container's height is read once, after the first layout, and kept as the base height
		// for every later resize.
		View viewsContainer = view.findViewById(R.id.filter_overlay_fragment_views_container);
		final View container = viewsContainer;
		UiUtils.waitForLayoutPrepared(container, new LayoutPreparedListener()
		{
			@Override
			public void onLayoutPrepared(View preparedView)
			{
				int height = preparedView.getHeight();
				OnSizeChangedListener sizeChangedListener = createOnSizeChangedListener(container, height);
				((DatePickerPopup) mDateFromPickerOverlay).setOnSizeChangedListener(sizeChangedListener);
				((DatePickerPopup) mDateToPickerOverlay).setOnSizeChangedListener(sizeChangedListener);
			}
		});

	}

	private OnSizeChangedListener createOnSizeChangedListener(final View container, final int height)
	{
		return new OnSizeChangedListener()
		{
			@Override
			public void onSizeChanged(int w, int h)
			{
				View buttonsContainer = container.findViewById(R.id.filter_overlay_fragment_buttons_container);
				int buttonHeight = buttonsContainer.getHeight();
				// When a popup reports a height h > 0, the container grows to the base height plus
				// h plus the button row. For example, 600 + 300 + 80 = 980. When h is 0, the
				// container keeps its current height.
				int containerHeight = h > 0 ? height + h + buttonHeight : container.getHeight();
				UiUtils.setViewHeight(container, containerHeight);
				// The button row is moved down by the popup's height, so it sits below the popup.
				handleAnimateButtonsBelowPickerPopup(buttonsContainer, h);
			}
		};
	}

	private void handleAnimateButtonsBelowPickerPopup(View buttonsContainer, int h)
	{
		if (shouldAnimateButtonsBelowPickerPopup(h))
		{
			buttonsContainer.animate()
							.translationY(h)
							.setDuration(FilterOverlayFragment.ANIMATION_DURATION)
							.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.accelerate_decelerate));
		}
	}

	private boolean shouldAnimateButtonsBelowPickerPopup(int h)
	{
		// The row is moved when a popup opens (h ≠ 0), or when h is 0 and no picker is showing,
		// which moves it back to 0. A report of 0 while the other picker is still open leaves the
		// row where it is.
		return h != 0 || (!mDateFromPickerOverlay.isShowing() && !mDateToPickerOverlay.isShowing());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	private DatePicker.OnDateChangedListener createDateFromChangedListener()
	{
		return new DatePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// The first day of the chosen month must fall strictly before the current "to"
				// date, which is the last day of the selected end month. Otherwise the seek bar
				// and the label stay unchanged.
				boolean isDateBeforeDateTo = isDateBeforeDateTo(getDate(year, monthOfYear, 1));
				if (isDateBeforeDateTo)
				{
					// Changes the picked date into a seek bar index; March 2012 with mYearFrom
					// 2010 gives 2 × 12 + 2 = 26.
					mDateRangeSeekBar.setSelectedMinValue((year - mYearFrom) * 12 + monthOfYear);
					mDateFromButton.setText(mMonths[monthOfYear] + " " + year);
				}
			}
		};
	}

	private boolean isDateBeforeDateTo(Date date)
	{
		long dateFrom = date.getTime();
		long dateTo = getSelectedDateTo().getTime();
		return  dateFrom < dateTo;
	}

	private DatePicker.OnDateChangedListener createDateToChangedListener()
	{
		return new DatePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// The candidate end date uses day 28 and must fall strictly after the first day of
				// the selected start month.
				boolean isDateAfterDateFrom = isDateAfterDateFrom(getDate(year, monthOfYear, 28));
				if (isDateAfterDateFrom)
				{
					mDateRangeSeekBar.setSelectedMaxValue((year - mYearFrom) * 12 + monthOfYear);
					mDateToButton.setText(mMonths[monthOfYear] + " " + year);
				}
			}
		};
	}

	private boolean isDateAfterDateFrom(Date date)
	{
		long dateFrom = getSelectedDateFrom().getTime();
		long dateTo = date.getTime();
		return  dateFrom < dateTo;
	}

	/**
	 * Waits for layout so the slide and fade animations run on views that have already been
	 * measured.
	 */
	private void handleAnimateViewsInAfterLayoutIsPrepared(View view)
	{
		final View container = view;
		UiUtils.waitForLayoutPrepared(view, new LayoutPreparedListener()
		{
			@Override
			public void onLayoutPrepared(View preparedView)
			{

				initViewsToAnimate(container);
				animateViewsIn();
			}
		});
	}

	private void initViewsToAnimate(View view)
	{
		initViewsContainer(view);
		initBackgroundOverlay(view);
	}

	private void initViewsContainer(View view)
	{
		mViewsContainer = view.findViewById(R.id.filter_overlay_fragment_views_container);
	}

	private void initBackgroundOverlay(View view)
	{
		mBackgroundOverlay = view.findViewById(R.id.filter_overlay_fragment_background_overlay);
		// The overlay is semi-transparent over the blurred image; the fade-in then animates it up
		// to this alpha.
		mBackgroundOverlay.setAlpha(0.8f);
	}

	private void animateViewsIn()
	{
		animateBackgroundIn();
		animateViewsContainerIn();
	}

	public void animateBackgroundIn()
	{
		Animation fadeAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		mBackgroundOverlay.startAnimation(fadeAnimation);
	}

	private void animateViewsContainerIn()
	{
		Animation slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
		mViewsContainer.startAnimation(slideAnimation);
	}

	private void tryApplyCurrentFilterToViewsAsync()
	{
		// Once the stored selection loads, the seek bar and labels move to its saved range. If the
		// selection has no dates, DateNotSetException is logged and the full range stays.
		AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>()
		{
			@Override
			public void onTaskFinished(CategorySelection categorySelection)
			{
				tryApplyCurrentFilterToViews(categorySelection);
			}
		});
	}

	private void tryApplyCurrentFilterToViews(CategorySelection categorySelection)
	{
		try
		{
			applyCurrentFilterToViews(categorySelection);
		}
		catch (DateNotSetException e)
		{
			Log.w(LOG_TAG, ":: tryApplyCurrentFilterToViews ::" + e.getMessage());
		}
	}

	private void applyCurrentFilterToViews(CategorySelection categorySelection) throws DateNotSetException
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(categorySelection.getFilterDateFrom());
		int monthFrom = calendar.get(Calendar.MONTH);
		int yearFrom = calendar.get(Calendar.YEAR);

		calendar.setTime(categorySelection.getFilterDateTo());
		int monthTo = calendar.get(Calendar.MONTH);
		int yearTo = calendar.get(Calendar.YEAR);


		// Changes the stored dates into indices relative to mYearFrom, the same scale the seek bar
		// uses. The labels are set directly as well.
		int minValue = 12 * (yearFrom - mYearFrom) + monthFrom;
		int maxValue = 12 * (yearTo - mYearFrom) + monthTo;

		setDateRangeSeekBarMinAndMaxValue(minValue, maxValue);
		setDateRangeTexts(minValue, maxValue);
	}

	@Override
	public void onClick(View v)
	{
		// Sends each click on to its handler by view id; ids not listed here are ignored.
		switch (v.getId())
		{
			case R.id.filter_overlay_fragment_close_button:
				onClickCloseFilter();
				break;

			case R.id.filter_overlay_fragment_date_from_button:
				onClickChooseDateFrom();
				break;

			case R.id.filter_overlay_fragment_date_to_button:
				onClickChooseDateTo();
				break;

			case R.id.filter_overlay_fragment_apply_button:
				onClickApplyFilter();
				break;

			case R.id.filter_overlay_fragment_reset_button:
				onClickResetFilter();
				break;
		}
	}

	private void onClickCloseFilter()
	{
		closeWithAnimation();
	}

	private void closeWithAnimation()
	{
		// The pickers are closed before the views slide out, so no dialog or popup stays on screen
		// over a closing overlay.
		dismissDatePickerOverlays();
		animateViewsOut();
	}

	private void animateViewsOut()
	{
		animateBackgroundOut();
		animateViewsContainerOut();
	}

	private void animateBackgroundOut()
	{
		// The same animation runs on both the background image and the overlay. Its end listener
		// calls close, which removes the fragment after a 50 ms start offset plus the fade time.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		animation.setStartOffset(50);
		animation.setAnimationListener(new BaseAnimationEndListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				close();
			}
		});

		mBackgroundImage.startAnimation(animation);
		mBackgroundOverlay.startAnimation(animation);
	}

	private void close()
	{
		// The background views are hidden so that they stay invisible after the fade ends and
		// until the back stack pop takes effect.
		mBackgroundImage.setVisibility(View.GONE);
		mBackgroundOverlay.setVisibility(View.GONE);
		getFragmentManager().popBackStack();

		EventBusProvider.getInstance().post(new FilterClosedEvent());
	}

	private void animateViewsContainerOut()
	{
		Animation slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom);
		// Fill-after keeps the container at its slid-out position until the fragment is gone, so
		// it does not jump back into view.
		slideAnimation.setFillEnabled(true);
		slideAnimation.setFillAfter(true);
		mViewsContainer.startAnimation(slideAnimation);
	}

	private void onClickResetFilter()
	{
		resetFilterInDatabaseAsync();
	}

	/**
	 * The database is reset first. Only when the task finishes are the seek bar values reset, the
	 * overlay closed and FilterResettedEvent posted.
	 */
	private void resetFilterInDatabaseAsync()
	{
		AsyncDatabaseHelper.resetFilterParams(new AutomaticInvokerTaskListener<Void>()
		{
			@Override
			public void onTaskFinished(Void v)
			{
				handleFilterInDatabaseResetted();
			}
		});
	}

	private void handleFilterInDatabaseResetted()
	{
		resetFilter();
		closeWithAnimation();
		EventBusProvider.getInstance().post(new FilterResettedEvent());
	}

	private void resetFilter()
	{
		setDateRangeSeekBarMinAndMaxValue(getDateRangeSeekBarMinValue(), getDateRangeSeekBarMaxValue());
	}

	private void onClickApplyFilter()
	{
		// The dates are taken from the seek bar when the click happens. The analytics event is
		// logged right away, without waiting for the database update.
		final FilterParams filterParams = new FilterParams(getSelectedDateFrom(), getSelectedDateTo());
		AsyncDatabaseHelper.updateFilterParamsOfCurrentCategorySelection(filterParams, new AutomaticInvokerTaskListener<Void>()
		{
			@Override
			public void onTaskFinished(Void v)
			{
				handleFilterInDatabaseApplied(filterParams);
			}
		});

		FlurryHelper.logEvent("kiosk_apply_filter");
	}

	private void handleFilterInDatabaseApplied(FilterParams filterParams)
	{
		// The check must come before the overlay closes and the event is posted, and it reads the
		// seek bar as it is at that moment.
		deactivateFilterIconIfNeeded();
		closeWithAnimation();
		EventBusProvider.getInstance().post(new FilterAppliedEvent(filterParams));
	}

	private Date getSelectedDateFrom()
	{
		return getDate(getSelectedYearFromAsInt(), getSelectedMonthFromAsInt(), 1);
	}

	private int getSelectedYearFromAsInt()
	{
		return getYearFromAsInt(mDateRangeSeekBar.getSelectedMinValue());
	}

	private int getSelectedMonthFromAsInt()
	{
		return getMonthFromAsInt(mDateRangeSeekBar.getSelectedMinValue());
	}

	private Date getDate(int year, int month, int dayOfMonth)
	{
		return Utils.createDate(year, month, dayOfMonth);
	}

	private Date getSelectedDateTo()
	{
		//always set the last day of the selected month as date to
		Calendar calendar = Calendar.getInstance();
		// The day is set to 1 before the year and month, so a current day such as the 31st cannot
		// roll over into the next month. The month's actual maximum is read afterwards; February
		// 2012, for example, gives day 29.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, getSelectedYearToAsInt());
		calendar.set(Calendar.MONTH, getSelectedMonthToAsInt());
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private int getSelectedYearToAsInt()
	{
		return getYearToAsInt(mDateRangeSeekBar.getSelectedMaxValue());
	}

	private int getSelectedMonthToAsInt()
	{
		return getMonthToAsInt(mDateRangeSeekBar.getSelectedMaxValue());
	}

	private void deactivateFilterIconIfNeeded()
	{
		// A selection that covers the whole range counts as no filter, so the filter icon is told
		// to turn off.
		if (isMinAndMaxDateSelected())
			EventBusProvider.getInstance().post(new DeactivateFilterIconEvent());
	}

	private boolean isMinAndMaxDateSelected()
	{
		return mDateRangeSeekBar.getSelectedMinValue() == getDateRangeSeekBarMinValue() &&
			   mDateRangeSeekBar.getSelectedMaxValue() == getDateRangeSeekBarMaxValue();
	}

	private void onClickChooseDateFrom()
	{
		toggleDateFromPickerOverlay();
	}

	private void toggleDateFromPickerOverlay()
	{
		if (mDateFromPickerOverlay.isShowing())
		{
			mDateFromPickerOverlay.dismiss();
			rotateIcon(mDateFromButtonIcon, 0);
		}
		else
		{
			// The picker is limited to whole years, from January of the earliest year to December
			// of the selected end year. The exact order check happens in the date-changed
			// listener.
			mDateFromPickerOverlay.setMinDate(getDate(mYearFrom, Calendar.JANUARY, 1).getTime());
			mDateFromPickerOverlay.setMaxDate(getDate(getSelectedYearToAsInt(), Calendar.DECEMBER, 31).getTime());
			mDateFromPickerOverlay.show();
			rotateIcon(mDateFromButtonIcon, 180);
		}
	}

	private void onClickChooseDateTo()
	{
		toggleDateToPickerOverlay();
	}

	private void toggleDateToPickerOverlay()
	{
		if (mDateToPickerOverlay.isShowing())
		{
			mDateToPickerOverlay.dismiss();
			rotateIcon(mDateToButtonIcon, 0);
		}
		else
		{
			// The lower bound is January of the selected start year and the upper bound December
			// of the current year. The listener then checks the exact order.
			mDateToPickerOverlay.setMinDate(getDate(getSelectedYearFromAsInt(), Calendar.JANUARY, 1).getTime());
			mDateToPickerOverlay.setMaxDate(getDate(mYearTo, Calendar.DECEMBER, 31).getTime());
			mDateToPickerOverlay.show();
			rotateIcon(mDateToButtonIcon, 180);
		}
	}

	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
	{
		// Compares by reference against the constant string set as the tag in createRangeSeekBar.
		if (bar.getTag() == DATE_RANGE_SEEKBAR_TAG)
		{
			// A seek bar move is copied to both labels and both pickers. The "to" picker again
			// uses day 28 so that the day is valid in any month.
			setDateRangeTexts(minValue, maxValue);
			mDateFromPickerOverlay.setSelectedDate(getYearFromAsInt(minValue), getMonthFromAsInt(minValue), 1);
			mDateToPickerOverlay.setSelectedDate(getYearToAsInt(maxValue), getMonthToAsInt(maxValue), 28);
		}
	}

	@Override
	public void onSwipedUp()
	{

	}

	@Override
	public void onSwipedDown()
	{
		// A downward swipe on the scroll view closes the overlay the same way the close button
		// does.
		closeWithAnimation();
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returns false for the down event, in line with the touch listener returning the gesture
		// detector's result.
		return false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The bus subscription and the ignore-view entry exist only while the fragment is resumed;
		// onPause removes both, and they are added again here.
		tryRegisterEventBus();
		addLayoutContainerToSlidingMenuAsIgnored();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		tryUnregisterEventBus();
		removeLayoutContainerFromSlidingMenuAsIgnored();
	}

	private void removeLayoutContainerFromSlidingMenuAsIgnored()
	{
		if (mSlidingMenu != null)
			mSlidingMenu.removeIgnoredView(mLayoutContainer);
	}

	/**
	 * Lets other components close the overlay by posting CloseFilterOverlayEvent; this is
	 * delivered only between onResume and onPause.
	 */
	@Subscribe
	public void onCloseFilterOverlay(CloseFilterOverlayEvent e)
	{
		closeWithAnimation();
	}

}
