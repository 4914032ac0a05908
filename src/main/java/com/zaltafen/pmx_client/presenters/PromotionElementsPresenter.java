/*
 * Shows, updates or hides a swipeable promotion pager in the header of a scrolling adapter view,
 * and keeps touch handling in line with the header. init(...) must run first, then
 * handlePromotionHeaderVisibility is called with each new element list to pick between creating,
 * hiding or refilling the header. Once the header is laid out, its on-screen rectangle is given to
 * the sliding menu as an ignored area, and scroll callbacks shrink that area and the adapter
 * view's touch offset as the header scrolls away. onPause saves the pager index and stops
 * auto-swiping; onResume restores listeners, the rectangle and swiping.
 */
package com.zaltafen.pmx_client.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.interfaces.InterceptableView;
import com.zaltafen.pmx_client.listener.CircularViewPagerHandler;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ViewPagerSwiper;
import com.zaltafen.pmx_client.views.LinePageIndicator;

import java.util.List;

public class PromotionElementsPresenter implements BaseAdapterViewWithHeaderAdapter.ScrollCallback {

	/**
	 * Key under which onPause stores the pager index; it is read back when the pager is next
	 * filled, so the page survives a pause.
	 */
	private static final String STATE_KEY_CURRENT_PROMOTION_INDEX = "state_key_current_promotion_index";
	
	private Context mContext;
	
	private View mLayout;

	private InterceptableView mAdapterView;

	private BaseAdapterViewWithHeaderAdapter mAdapterViewAdapter;

	private SlidingMenu mSlidingMenu;

	private RelativeLayout mPromotionHeader;
	/**
	 * Header height in pixels, measured only after layout; it stays 0 until then.
	 */
	private int mPromotionHeaderHeight;
	
	private PromotionViewPagerAdapter mPromotionAdapter;

	private ViewPager mPromotionViewPager;
	
	private FilterMode mFilterMode;
	
	/**
	 * Starts empty. It is replaced with the header's screen bounds, and its bottom is then moved
	 * as the header scrolls.
	 */
	private Rect mRectToIgnore = new Rect();
	
	private Listener mListener;
	
	/**
	 * Auto-swiper for the pager. It exists only while more than one element is shown and is
	 * created once, then only re-timed.
	 */
	private ViewPagerSwiper mViewPagerSwiper;
	
	/**
	 * Registers this presenter as a scroll callback so onScrollChanged drives the touch offset. It
	 * throws if the adapter's view does not implement InterceptableView.
	 */
	public void init(View layout, BaseAdapterViewWithHeaderAdapter
			adapterViewAdapter, PromotionViewPagerAdapter promotionViewPagerAdapter) {
		mContext = layout.getContext();
		mLayout = layout;
		mPromotionAdapter = promotionViewPagerAdapter;
		mAdapterViewAdapter = adapterViewAdapter;
		mAdapterViewAdapter.addScrollCallback(this);
		initAdapterView();
	}
	
	private void initAdapterView() {
		final AdapterView adapterView = mAdapterViewAdapter.getAdapterView();
		if(!(adapterView instanceof InterceptableView)) {
			throw new IllegalStateException("The adapterView needs to "
					+ "implement " + InterceptableView.class.getName());
		}
		mAdapterView = (InterceptableView) adapterView;
	}
	
	public void setFilterMode(FilterMode filterMode) {
		mFilterMode = filterMode;
	}
	
	public void setSlidingMenu(SlidingMenu slidingMenu) {
		mSlidingMenu = slidingMenu;
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public int getPromotionHeaderHeight() {
		return mPromotionHeaderHeight;
	}
	
	/**
	 * The checks run in order, so only one branch acts per call. In DOWNLOADED mode the init check
	 * fails and the hide check wins. The listener is told the resulting visibility every time,
	 * even when no branch ran.
	 */
	public void handlePromotionHeaderVisibility(List<PromotionElement> promotionElements) {
		checkIfInitialized();
		int promotionElementsAmount = promotionElements.size();
		if(shouldInitPromotionHeader(promotionElementsAmount)) {
			initPromotionHeader(promotionElements);
		} else if(shouldHidePromotionHeader(promotionElementsAmount)) {
			handleHidePromotionHeader();
		} else if(shouldUpdatePromotionHeader(promotionElementsAmount)) {
			initPromotionViewPager(promotionElements);
		}
		invokeOnVisibilityHandled();
	}

	private void checkIfInitialized() {
		if(mAdapterViewAdapter == null ||
				mAdapterView == null) {
			throw new IllegalStateException("You have to initialize the "
					+ PromotionElementsPresenter.class.getSimpleName()
					+ " first by using the init(...) method!");
		}
	}
	
	/**
	 * The header is only created when there are elements, it is not already visible, the mode is
	 * not DOWNLOADED and the screen is tall enough.
	 */
	private boolean shouldInitPromotionHeader(int promotionElementsAmount) {
		return promotionElementsAmount > 0
				&& !isPromotionHeaderVisible()
				&& mFilterMode != FilterMode.DOWNLOADED
				&& isScreenHighEnough();
	}
	
	public boolean isPromotionHeaderVisible() {
		return mPromotionHeader != null &&
				mPromotionHeader.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * The screen must exceed the pager height plus 200 dp. For example, with density 2 and a 300
	 * px pager height, heightPixels must be over 300 + 400 = 700.
	 */
	private boolean isScreenHighEnough() {
		Resources res = mContext.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		// space in dp that has to remain below the promotion pager
		int miniumHeightForPromotionsImpossible = 200;
		return dm.heightPixels >
				res.getDimension(R.dimen.promotion_view_pager_height) + 
				miniumHeightForPromotionsImpossible * dm.density;
	}
	
	/**
	 * The stub must be made visible before the container is looked up. The adapter view's top
	 * padding is zeroed so the header sits at the very top. Measuring waits for layout because the
	 * height is 0 before then.
	 */
	private void initPromotionHeader(List<PromotionElement> promotionElements) {
		handleSetPromotionHeaderStubVisible();
		mPromotionHeader = (RelativeLayout)
				mLayout.findViewById(R.id.promotion_header_container);
		mPromotionHeader.setVisibility(View.VISIBLE);
		mAdapterView.setPadding(mAdapterView.getPaddingLeft(), 0,
				mAdapterView.getPaddingRight(), mAdapterView.getPaddingBottom());
		mAdapterViewAdapter.setHeaderContainer(mPromotionHeader);
		initPromotionViewPager(promotionElements);
		handleTouchOffsetAfterLayoutPrepared();
	}

	private void handleSetPromotionHeaderStubVisible() {
		View stub = mLayout.findViewById(R.id.promotion_header_stub);
		if(stub != null) {
			stub.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also used alone to refill an existing header when the element count changes, so it reassigns
	 * the adapter and re-reads the offscreen limit each time.
	 */
	private void initPromotionViewPager(List<PromotionElement> promotedElements) {
		mPromotionViewPager = (ViewPager)
				mLayout.findViewById(R.id.promotion_header_view_pager);
		mPromotionAdapter.setItems(promotedElements);
		mPromotionViewPager.setAdapter(mPromotionAdapter);
		mPromotionViewPager.setOffscreenPageLimit(PreferencesHelper.getPromotionOffscreenPageLimit());
		handleShowLinePageIndicator(promotedElements.size());
		handleSetInitialPromotionPosition();
	}

	/**
	 * A single element gets no indicator and no auto-swiping.
	 */
	private void handleShowLinePageIndicator(int amount) {
		if(amount > 1) {
			initLinePageIndicator();
		} else {
			disableLinePageIndicator();
		}
	}
	
	private void initLinePageIndicator() {
		CircularViewPagerHandler circularViewPagerHandler =
				new CircularViewPagerHandler(mPromotionViewPager);
		LinePageIndicator viewIndicator = (LinePageIndicator)
				mLayout.findViewById(R.id.promotion_view_pager_indicator);
		viewIndicator.setVisibility(View.VISIBLE);
		viewIndicator.enableCircularViewPager();
		viewIndicator.setViewPager(mPromotionViewPager);
		viewIndicator.setOnPageChangeListener(circularViewPagerHandler);
		handleSwipePromotionViewPagerInfintely(circularViewPagerHandler);
	}

	/**
	 * Creating the swiper and starting it happens only once; later refills only apply the current
	 * swipe interval from preferences.
	 */
	private void handleSwipePromotionViewPagerInfintely(CircularViewPagerHandler
			circularViewPagerHandler) {
		if(mViewPagerSwiper == null) {
			mViewPagerSwiper = new ViewPagerSwiper(mPromotionViewPager,
					PreferencesHelper.getPromotionsSwipeInterval());
			mViewPagerSwiper.startSwipingInfinitely();
			circularViewPagerHandler.setOnPageChangeListener(createPromotionViewPagerOnPageChangeListener());
		} else {
			mViewPagerSwiper.setSwipeIntervall(PreferencesHelper.getPromotionsSwipeInterval());
		}
	}

	private ViewPager.OnPageChangeListener createPromotionViewPagerOnPageChangeListener() {
		return new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The first and last adapter positions are not logged; only positions strictly
				// between 0 and getCount() - 1 count as a shown promotion.
				if(position > 0 && position < mPromotionAdapter.getCount() - 1) {
					logPromotionShownEvent(position);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any manual or automatic scroll restarts the swiper's interval, so a user swipe
				// is not followed at once by an automatic one.
				handleViewPagerOnScroll();
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		};
	}

	private void handleViewPagerOnScroll() {
		if(mViewPagerSwiper != null) {
			mViewPagerSwiper.resetTimeIntervall();
		}
	}

	private void logPromotionShownEvent(int position) {
		PromotionElement promotionElement = mPromotionAdapter.getInternalItem(position);
		FlurryHelper.logPromotionShownEvent(promotionElement.mId);
	}

	private void disableLinePageIndicator() {
		LinePageIndicator viewIndicator = (LinePageIndicator)
				mLayout.findViewById(R.id.promotion_view_pager_indicator);
		viewIndicator.setVisibility(View.GONE);
		// Dropping the swiper means a later multi-element refill builds and starts a new one.
		mViewPagerSwiper = null;
	}
	
	/**
	 * With nothing saved, the pager starts at position 1. A shown event is logged directly only
	 * for index 1, the default start.
	 */
	private void handleSetInitialPromotionPosition() {
		int currentIndex = InstanceStateHelper.getInstance().getInt(STATE_KEY_CURRENT_PROMOTION_INDEX, 1);
		mPromotionViewPager.setCurrentItem(currentIndex, false);
		if(currentIndex == 1) {
			logPromotionShownEvent(currentIndex);
		}
	}
	
	private void handleTouchOffsetAfterLayoutPrepared() {
		UiUtils.waitForLayoutPrepared(mPromotionHeader, new LayoutPreparedListener() {
			@Override
			public void onLayoutPrepared(View preparedView) {
				mPromotionHeaderHeight = preparedView.getHeight();
				initRectToIgnore();
				// Passing the header height as scrollY traces to height minus height, so the touch
				// offset is set to 0 here.
				setGridViewTouchOffsetIfNeeded(mPromotionHeaderHeight);
			}
		});
	}
	
	/**
	 * Left is the side padding, the top is the header's screen y, the right is the screen x plus
	 * width minus the side padding, and the bottom is y plus height. This marks the pager area
	 * that the sliding menu is told to ignore.
	 */
	private void initRectToIgnore() {
		int[] location = UiUtils.getLocationOnScreen(mPromotionHeader);
		int sidePadding = (int) mContext.getResources().
				getDimension(R.dimen.promotion_view_pager_side_padding);
		mRectToIgnore = new Rect(sidePadding, location[1],
				location[0] + mPromotionHeader.getWidth() - sidePadding,
				location[1] + mPromotionHeader.getHeight());
		mSlidingMenu.setIgnoredRect(mRectToIgnore);
	}

	/**
	 * The offset is the part of the header still on screen. For example, a 300 px header scrolled
	 * by 120 gives 180, and any scrollY over 300 or a hidden header gives 0.
	 */
	private void setGridViewTouchOffsetIfNeeded(int scrollY) {
		if(isPromotionHeaderVisible() && isPromotionHeaderScrolledIn(scrollY)) {
			int currentHeaderHeight = mPromotionHeaderHeight - scrollY;
			currentHeaderHeight = currentHeaderHeight <= 0 ? 0 : currentHeaderHeight;
			setGridViewTouchOffset(currentHeaderHeight);
		} else {
			setGridViewTouchOffset(0);
		}
	}
	
	private boolean isPromotionHeaderScrolledIn(int scrollY) {
		return scrollY <= mPromotionHeaderHeight;
	}
	
	private void setGridViewTouchOffset(int touchOffset) {
		mAdapterView.setTouchOffset(touchOffset);
		// The ignored rect shrinks with the visible header, so after the header scrolls out the
		// sliding menu reacts to swipes there again.
		mRectToIgnore.bottom = mRectToIgnore.top + touchOffset;
		mSlidingMenu.setIgnoredRect(mRectToIgnore);
	}
	
	/**
	 * DOWNLOADED mode hides the header whatever the element count; otherwise it is hidden only
	 * when the list is empty while the header is shown.
	 */
	private boolean shouldHidePromotionHeader(int promotionElementsAmount) {
		return (promotionElementsAmount == 0 && isPromotionHeaderVisible()) ||
				mFilterMode == FilterMode.DOWNLOADED;
	}
	
	private void handleHidePromotionHeader() {
		// The listener is told before the offset is reset and the header views are removed.
		invokeOnHide();
		setGridViewTouchOffset(0);
		mAdapterViewAdapter.removeHeaderViews();
	}

	private void invokeOnHide() {
		if(mListener != null) {
			mListener.onHide();
		}
	}
	
	/**
	 * A refill happens when the adapter's count without fake pages differs from the new list size;
	 * an equal count leaves the pager untouched.
	 */
	private boolean shouldUpdatePromotionHeader(int promotionElementsAmount) {
		return mPromotionAdapter != null &&
				mPromotionAdapter.getCountWithoutFakePages() != promotionElementsAmount;
	}

	private void invokeOnVisibilityHandled() {
		if(mListener != null) {
			mListener.onVisibilityHandled(isPromotionHeaderVisible());
		}
	}
	
	/**
	 * Does nothing before init. The rect is recomputed because the header may have moved on screen
	 * while paused.
	 */
	public void onResume() {
		if(mAdapterViewAdapter != null) {
			mAdapterViewAdapter.addOnScrollChangedListenerIfNeeded();
			initRectToIgnoreIfAllowed();
			startViewPagerSwiper();
		}
	}
	
	private void startViewPagerSwiper() {
		if(mViewPagerSwiper != null) {
			mViewPagerSwiper.startSwipingInfinitely();
		}
	}

	/**
	 * The index is saved before the listeners are cleared. Clearing also empties the sliding
	 * menu's ignored views, which onResume rebuilds.
	 */
	public void onPause() {
		saveInstanceState();
		clear();
		stopViewPagerSwiper();
	}
	
	private void stopViewPagerSwiper() {
		if(mViewPagerSwiper != null) {
			mViewPagerSwiper.stop();
		}
	}
	
	private void saveInstanceState() {
		if(mPromotionViewPager != null) {
			InstanceStateHelper.getInstance().putInt(STATE_KEY_CURRENT_PROMOTION_INDEX,
					mPromotionViewPager.getCurrentItem());
		}
	}

	private void clear() {
		if(mAdapterViewAdapter != null) {
			mAdapterViewAdapter.removeOnScrollChangedListenerIfNeeded();
		}
		if(mSlidingMenu != null) {
			mSlidingMenu.clearIgnoredViews();
		}
	}

	@Override
	public void onScrollChanged(int scrollY) {
		setGridViewTouchOffsetIfNeeded(scrollY);
	}


	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one, such as the main thread. The rect is recomputed after delay milliseconds.
	 */
	public void initRectToIgnoreWithDelayIfAllowed(int delay) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initRectToIgnoreIfAllowed();
			}
		}, delay);
	}
	
	/**
	 * initRectToIgnore dereferences both the header and the sliding menu, so it is skipped until
	 * the header has been created and a menu has been set.
	 */
	private void initRectToIgnoreIfAllowed() {
		if(mPromotionHeader == null || mSlidingMenu == null) {
			return;
		}
		initRectToIgnore();
	}
	

	/**
	 * onHide runs only on the hide branch; onVisibilityHandled runs after every
	 * handlePromotionHeaderVisibility call with the current visibility.
	 */
	public static interface Listener {
		public void onHide();
		public void onVisibilityHandled(boolean visible);
	}

}
