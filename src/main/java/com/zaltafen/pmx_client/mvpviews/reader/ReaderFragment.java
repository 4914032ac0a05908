/*
 * Runs the edition reader screen as the view half of a Mosby-style MVP pair. onCreate reads launch
 * extras from the hosting activity's intent, and createPresenter passes them to a ReaderPresenter.
 * The presenter then drives the screen through the ReaderView methods: it picks a PDF or JPG
 * adapter, feeds in pages, moves the pager, animates the pull-down bar, bookmark indicator and
 * payment button, and starts other activities. Events flow back the other way: when a page scroll
 * settles, the position goes to the presenter, a downward swipe shows the pull-down bar and any
 * touch-down hides it. The event bus is registered in onResume and unregistered in onStop.
 */
package com.zaltafen.pmx_client.mvpviews.reader;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.JPGReaderViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.PDFReaderViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseReaderViewPagerAdapter;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.MovementGestureListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServiceLauncher;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.views.DownloadProgressBar;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.PmxBookmarkIndicator;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.pmx_client.views.viewpagertransformer.ReaderViewPagerTransformer;

import java.util.List;

public class ReaderFragment extends MvpPmxBaseFragment<ReaderView, ReaderPresenter>
        implements ReaderView, ViewPager.OnPageChangeListener, MovementGestureListener {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // STATIC FIELDS
    //////////////////////////////////////////////////////////////////////////////////////////////

    private static final String LOG_TAG = ReaderFragment.class.getSimpleName();


    //////////////////////////////////////////////////////////////////////////////////////////////
    // DEPENDENCIES
    //////////////////////////////////////////////////////////////////////////////////////////////

    private PmxViewPager mViewPager;

    /**
     * Shared with mViewPagerTransformer, which gets this same instance in initBookmarkIndicator.
     */
    private PmxBookmarkIndicator mBookmarkIndicator;

    /**
     * Revealed on the first progress update, not at inflation.
     */
    private DownloadProgressBar mDownloadProgressBar;

    /**
     * Also handed to mViewPagerTransformer, so both the transformer and the presenter-driven
     * methods below change this view.
     */
    private View mJumpToPaymentButton;

    private View mLayout;

    /**
     * Hidden by being translated upward by its own height; isPullDownLayoutVisible reads
     * visibility back from that translation.
     */
    private View mPullDownLayout;
    private TextView mPullDownEditionTitle;
    private TextView mPullDownPageNumberText;
    private IconView mPullDownBookmarkButton;

    private ReaderViewPagerTransformer mViewPagerTransformer;

    /**
     * Null until setUpViewPagerAdapter runs; the methods that use it without a check expect the
     * presenter to call that first.
     */
    private BaseReaderViewPagerAdapter mViewPagerAdapter;

    private PermissionHelper mPermissionHelper;


    //////////////////////////////////////////////////////////////////////////////////////////////
    // FIELDS
    //////////////////////////////////////////////////////////////////////////////////////////////

    private String mCoverAsString;

    /**
     * Defaults to -1 when the extra is absent, but stays 0 if the intent carries no extras at all.
     */
    private int mPageIndex;

    /**
     * Same defaults as mPageIndex: -1L without the key, 0 without any extras.
     */
    private long mPageId;

    private DisplayMetrics mDisplayMetrics;

    /**
     * Read with getInt's default, so it is 0 when the extra is missing.
     */
    private int mRequestCode;

    /**
     * True from onPause until the next onResume; the presenter reads it through isOnPauseCalled.
     */
    private boolean mIsOnPauseCalled;

    private String mSearchResultAsString;



    //////////////////////////////////////////////////////////////////////////////////////////////
    // INITIALISATION
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ReaderPresenter createPresenter() {
        // Reads the fields filled by initIntentExtras, so the extras must be read before the
        // presenter is created.
        return new ReaderPresenter(mRequestCode, mPageIndex, mPageId, mCoverAsString, mSearchResultAsString);
    }

    /**
     * Extras are read first so the intent-derived fields are ready for createPresenter; display
     * metrics are cached for the paging math in isSettledOnRightSide.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initIntentExtras();
        initDisplayMetrics();
        initPermissionHelper();
    }

    private void initIntentExtras() {
        // Reads the hosting activity's intent rather than fragment arguments, so this fragment
        // depends on how its activity was launched.
        Bundle args = getActivity().getIntent().getExtras();
        if(args != null){
            mRequestCode = args.getInt("intent_key_request_code");
            mPageIndex = args.getInt("intent_key_page_index", -1);
            mPageId = args.getLong("intent_key_page_id", -1L);
            mCoverAsString = args.getString("intent_key_cover");
            mSearchResultAsString = args.getString("intent_key_search_result");
            args.remove("intent_key_search_result");
        }
    }

    private void initDisplayMetrics() {
        mDisplayMetrics = getResources().getDisplayMetrics();
    }

    private void initPermissionHelper() {
        // Request code 3 identifies this helper's permission requests; onRequestPermissionsResult
        // forwards every result to it.
        mPermissionHelper = new PermissionHelper.Builder(this)
                .setRequestCode(3)
                .setExplanationDialogTitleResId(R.string.alert_dialog_storage_permission_title)
                .setExplanationDialogMessageResId(R.string.alert_dialog_storage_permission_message)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the layout is inflated without parent layout params.
        mLayout = inflater.inflate(R.layout.reader_fragment, null);
        initViews();
        return mLayout;
    }

    /**
     * initViewPager must run before the bookmark indicator and payment button steps, because those
     * hand their views to mViewPagerTransformer, which initViewPager creates.
     */
    private void initViews() {
        initBackgroundColor();
        initViewPager();
        initBookmarkIndicator();
        initJumpToPaymentButton();
        initPullDownViews();
        initDownloadProgressBar();
    }

    private void initBackgroundColor() {
        mLayout.findViewById(R.id.reader_fragment_layout).setBackgroundColor(PreferencesHelper.getReaderBackgroundColor());
    }

    private void initViewPager() {
        mViewPager                  = (PmxViewPager) mLayout.findViewById(R.id.reader_fragment_view_pager);
        mViewPagerTransformer       = new ReaderViewPagerTransformer();

        // false keeps the pager's normal child drawing order while the transformer moves pages.
        mViewPager.setPageTransformer(false, mViewPagerTransformer);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setMovementGestureListener(this);
    }

    private void initBookmarkIndicator() {
        mBookmarkIndicator = (PmxBookmarkIndicator) mLayout.findViewById(R.id.reader_fragment_bookmark_indicator);
        mViewPagerTransformer.setBookmarkIndicator(mBookmarkIndicator);
    }

    private void initJumpToPaymentButton() {
        mJumpToPaymentButton = mLayout.findViewById(R.id.reader_fragment_jump_to_payment_page_button);
        mViewPagerTransformer.setJumpToPaymentButton(mJumpToPaymentButton);
    }

    private void initPullDownViews() {
        initPullDownLayout();
        initPullDownTitle();
        initPullDownPageNumber();
        initPullDownBookmarkButton();
    }

    private void initPullDownLayout() {
        mPullDownLayout = mLayout.findViewById(R.id.reader_fragment_pulldown_layout);
    }

    private void initPullDownTitle() {
        mPullDownEditionTitle = (TextView) mLayout.findViewById(R.id.reader_fragment_pulldown_edition_title);
        // Subtracts 176 raw pixels, not dp, from the screen width; on a 1080-pixel-wide screen the
        // title may be up to 904 pixels wide.
        mPullDownEditionTitle.setMaxWidth(getResources().getDisplayMetrics().widthPixels - 176);
    }

    private void initPullDownPageNumber() {
        mPullDownPageNumberText = (TextView) mLayout.findViewById(R.id.reader_fragment_pulldown_page_number);
    }

    private void initPullDownBookmarkButton() {
        mPullDownBookmarkButton = (IconView) mLayout.findViewById(R.id.reader_fragment_pulldown_bookmark_button);
        // Whether the bookmark button shows depends only on the branding flag "bookmarks_enabled".
        mPullDownBookmarkButton.setVisibility(Branding.getVisibilityForBoolean("bookmarks_enabled"));
    }

    private void initDownloadProgressBar() {
        mDownloadProgressBar = (DownloadProgressBar) mLayout.findViewById(R.id.reader_fragment_download_progress_bar);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRestart() {
        super.onRestart();
        // Lets the presenter decide whether to show the lock screen when the reader comes back
        // after being stopped.
        presenter.handleShowLockScreenViewIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister call in onStop, not onPause, so the presenter still gets
        // events while the screen is paused but visible.
        presenter.tryRegisterEventBus();
        mIsOnPauseCalled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsOnPauseCalled = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.tryUnregisterEventBus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super, so no fragment state is saved.
    }

    @SuppressWarnings("all")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The super call comes first, and then the helper receives the result to match it against
        // its own request code.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarts the edition download after returning from a reader launched for result, unless it returned 100.
        if (requestCode == 2001 && resultCode != 100)
            presenter.handleStartEditionDownload(this);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // READER VIEW
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isOnPauseCalled() {
        // Lets the presenter tell a paused screen from an active one.
        return mIsOnPauseCalled;
    }

    @Override
    public void setPagingEnabled(boolean isPagingEnabled) {
        // Paging is only toggled for the PDF reader
        if(isPDFReader())
            mViewPager.setPagingEnabled(isPagingEnabled);
    }

    /**
     * False until an adapter is set, because instanceof on null is false.
     */
    private boolean isPDFReader() {
        return mViewPagerAdapter instanceof PDFReaderViewPagerAdapter;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // MVP VIEW
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void hideProgressContainer() {
        // Looks the container up on each call because no field keeps it.
        mLayout.findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
    }

    @Override
    public void setUpViewPagerAdapter(boolean isPdfEnabled) {
        // Each call builds a new adapter with the child fragment manager, replacing any earlier
        // one, so page fragments belong to this fragment.
        mViewPagerAdapter = isPdfEnabled ?
                new PDFReaderViewPagerAdapter(getActivity(), getChildFragmentManager()) :
                new JPGReaderViewPagerAdapter(getActivity(), getChildFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
    }

    @Override
    public void showEditionIsPreview() {
        // The preview flag goes to the adapter, and the payment button is made visible.
        mViewPagerAdapter.setIsPreviewEdition(true);
        mJumpToPaymentButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEditionIsFullVersion() {
        // Clears the adapter's preview flag and hides the payment button, mirroring
        // showEditionIsPreview.
        mViewPagerAdapter.setIsPreviewEdition(false);
        hideJumpToPaymentPageButton();
    }

    @Override
    public void showPages(List<Page> pages) {
        mViewPagerAdapter.setPages(pages);
    }

    @Override
    public void setViewPagerPosition(int position) {
        // false jumps straight to the page with no smooth scroll, unlike
        // animateToViewPagerPosition.
        mViewPager.setCurrentItem(position, false);
    }

    @Override
    public void animateToViewPagerPosition(int position) {
        mViewPager.setCurrentItem(position, true);
    }

    @Override
    public void initPullDownLayoutPosition() {
        // The height is known only after layout, so the shift waits for it; moving up by the full
        // height puts the bar just above the top edge.
        UiUtils.waitForLayoutPrepared(mPullDownLayout, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                mPullDownLayout.setTranslationY(-preparedView.getHeight());
            }
        });
    }

    @Override
    public void hideJumpToPaymentPageButton() {
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        mJumpToPaymentButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showJumpToPaymentPageButton() {
        mJumpToPaymentButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void launchArticleActivity(long textWidgetId, String language) {
        ActivityLauncher.launchArticleActivity(mContext, textWidgetId, language);
    }

    @Override
    public void launchArticleActivity(String articleText, String language) {
        ActivityLauncher.launchArticleActivity(mContext, articleText, language);
    }

    @Override
    public void launchImageGalleryActivity(long imageWidgetId) {
        ActivityLauncher.launchImageGalleryActivity(mContext, imageWidgetId);
    }

    @Override
    public void launchImageClippingActivity(long widgetId) {
        ActivityLauncher.launchImageClippingActivity(mContext, widgetId);
    }

    @Override
    public void launchWidgetActivity(long widgetId) {
        ActivityLauncher.launchWidgetActivity(mContext, widgetId);
    }

    @Override
    public void launchExternalBrowser(String url) {
        ActivityLauncher.launchExternalBrowser(mContext, url);
    }

    @Override
    public void launchWebViewActivity(long widgetId) {
        ActivityLauncher.launchWebViewActivity(mContext, widgetId);
    }

    @Override
    public void launchMailActivity(String mailWidgetContent) {
        ActivityLauncher.launchMailActivity(mContext, mailWidgetContent);
    }

    @Override
    public void launchSettingsActivity() {
        ActivityLauncher.launchSettingsDialog(mContext);
    }

    @Override
    public void launchReaderActivityOnPageForResult(Cover cover, int pageNumber) {
        // Turns the 1-based page number into a 0-based pager index (page 5 opens index 4). Request
        // code 2001 brings the result back to onActivityResult.
        ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pageNumber - 1, 2001);
    }

    @Override
    public void launchMediaPlayer(Widget widget) {
        // Any exception from the launch is logged and shown as a corrupt-widget toast instead of
        // crashing the reader.
        try{
            ActivityLauncher.launchMediaPlayer(mContext, widget);
        }catch (Exception e){
            Log.e(LOG_TAG, ":: launchMediaPlayer :: ", e);
            toastLong(R.string.toast_error_widget_is_corrupt);
        }
    }

    @Override
    public void launchLockScreenActivity() {
        ActivityLauncher.launchLockScreenActivity(mContext);
    }

    @Override
    public void startLocationObserverService(Place place) {
        ServiceLauncher.startLocationObserverService(mContext, place);
    }

    @Override
    public void showStorageLimitReachedDialog(DialogInterface.OnClickListener buttonListener,
                                              CompoundButton.OnCheckedChangeListener checkMarkListener) {
        DialogHelper.showDialogWithCheckBox(
                mContext,
                R.string.alert_dialog_should_delete_edition_title,
                R.string.alert_dialog_should_delete_edition_message,
                R.string.ok,
                R.string.go_to_settings,
                R.string.dont_show_dialog_again,
                buttonListener,
                checkMarkListener
        );
    }

    @Override
    public void updatePullDownPageNumber(int pageNumber) {
        // The number goes into the R.string.page format, for example page 7.
        mPullDownPageNumberText.setText(mContext.getString(R.string.page, pageNumber));
    }

    @Override
    public void setPullDownEditionTitle(String editionTitle) {
        mPullDownEditionTitle.setText(editionTitle);
    }

    @Override
    public void handleBookmarkAdded() {
        // Updates the icon and indicator before the confirmation toast.
        markPageAsBookmarked();
        toastLong(R.string.toast_bookmarks_added);
    }

    @Override
    public void markPageAsBookmarked() {
        // The icon is set from a string resource, which IconView uses to choose the glyph.
        mPullDownBookmarkButton.setIcon(R.string.icon_bookmark_filled);

        trySetBookmarkIndicatorPosition(mViewPager.getCurrentItem()); // Position the indicator before animating it in
        mBookmarkIndicator.animateInIfAllowed();
    }

    @Override
    public void handleBookmarkDeleted() {
        markPageAsNotBookmarked();
        toastLong(R.string.toast_bookmark_deleted);
    }

    @Override
    public void markPageAsNotBookmarked() {
        // Restores the outline icon, the opposite of markPageAsBookmarked.
        mPullDownBookmarkButton.setIcon(R.string.icon_bookmark);

        mBookmarkIndicator.animateOut();
    }

    @Override
    public void animateBookmarkIndicatorIn() {
        mBookmarkIndicator.animateInIfAllowed();
    }

    @Override
    public void animateBookmarkIndicatorOut() {
        mBookmarkIndicator.animateOut();
    }

    @Override
    public void animateJumpToPaymentButtonIn() {
        // Returns the button to its laid-out spot over 150 ms.
        mJumpToPaymentButton.animate()
                .setDuration(150)
                .translationY(0);
    }

    @Override
    public void animateJumpToPaymentButtonOut() {
        // Moves the button up by its y plus its height, so its bottom edge ends at the parent's
        // top. For example, at rest with y 40 and height 100, the target translation is -140.
        mJumpToPaymentButton.animate()
                .setDuration(150)
                .translationY(-(mJumpToPaymentButton.getY() + mJumpToPaymentButton.getHeight()));
    }

    @Override
    public void animatePullDownLayoutInWithDelay(int delay) {
        // The start delay stays on the view's animator, which is why animatePullDownLayoutOut sets
        // it back to 0.
        mPullDownLayout.animate()
                .translationY(0)
                .setDuration(300)
                .setStartDelay(delay);
    }

    @Override
    public void animatePullDownLayoutOut() {
        // The delay is reset here so an earlier delayed show cannot hold back the hide.
        mPullDownLayout.animate()
                .translationY(-mPullDownLayout.getHeight())
                .setDuration(300)
                .setStartDelay(0);
    }

    @Override
    public void animateViewPagerToLastItem() {
        if (mViewPager != null && mViewPagerAdapter != null) {
            // getCount is one past the last index; ViewPager clamps it, so this lands on the last
            // page.
            mViewPager.setCurrentItem(mViewPagerAdapter.getCount());
        }
    }

    @Override
    public boolean isPullDownLayoutVisible() {
        // Visible whenever the bar is not fully shifted out. With height 200, a translation of
        // -150 counts as visible and -200 does not.
        return mPullDownLayout.getTranslationY() > -mPullDownLayout.getHeight();
    }

    @Override
    public void setCoverToViewPagerAdapter(Cover cover) {
        mViewPagerAdapter.setCover(cover);
    }

    @Override
    public void setDownloadProgressBarMaxValue(int maxValue) {
        mDownloadProgressBar.setMax(maxValue);
    }

    @Override
    public void updateDownloadProgressBar(int progress) {
        // Every progress update also makes the bar visible, so no separate show call is needed.
        mDownloadProgressBar.setVisibility(View.VISIBLE);
        mDownloadProgressBar.animateProgress(progress);
    }

    @Override
    public void hideDownloadProgressBar() {
        mDownloadProgressBar.hide();
    }

    @Override
    public int getViewPagerPosition() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public void handlePagingEnabled(float scale, float settledX) {
        // Paging stays on only when the zoomed page has settled at its left edge (x 0) or its
        // computed right edge, and is turned off for any position in between. Through
        // setPagingEnabled this has effect only in the PDF reader.
        if (settledX == 0 || isSettledOnRightSide(scale, settledX))
            setPagingEnabled(true);
        else
            setPagingEnabled(false);
    }

    @Override
    public void checkExternalStoragePermission(PermissionHelper.Listener listener) {
        mPermissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, listener);
    }

    @Override
    public boolean isWriteExternalStoragePermissionGranted() {
        return mPermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The expected right-edge x is -screenWidth*(scale-1), shifted by (offset+1)*scale when the
     * fitted page is narrower than the screen. For example, width 1080, scale 2 and offset 200
     * give -1080+402 = -678. The comparison is exact against the int-truncated value.
     */
    private boolean isSettledOnRightSide(float scale, float settledX) {
        int initialOffset = tryCalcInitialPageOffset();
        if (initialOffset == 0)
            return settledX == (int) (-mDisplayMetrics.widthPixels * (scale - 1));
        else
            return settledX == (int) (-mDisplayMetrics.widthPixels * (scale - 1) +
                    (initialOffset + 1) * scale);
    }

    /**
     * A missing page dimension gives offset 0, which falls back to the full-width formula.
     */
    private int tryCalcInitialPageOffset() {
        int offset = 0;
        try{
            offset = calcInitialPageOffset();
        }catch (PageNotFoundException ignored) { }
        return offset;
    }

    private int calcInitialPageOffset() throws PageNotFoundException {
        // The offset is the horizontal space left after fitting the page. For example, a 1080x1920
        // screen and an 800x1600 page give scale 1.2, a fitted width of 960 and an offset of 120.
        Dimension pageDim = mViewPagerAdapter.getPageDimension(mViewPager.getCurrentItem());
        float scale = calcInitialPageScale(pageDim);
        return (int) (mDisplayMetrics.widthPixels - pageDim.mWidth * scale);
    }

    private float calcInitialPageScale(Dimension pageDim) {
        float widthScale = mDisplayMetrics.widthPixels / (float) pageDim.mWidth;
        float heightScale = mDisplayMetrics.heightPixels / (float) pageDim.mHeight;
        // Takes the smaller of the two scales, so the whole page fits in both directions.
        return widthScale > heightScale ? heightScale : widthScale;
    }

    @Override
    public void toastLong(int messageId, Object... params) {
        // Overrides that only delegate to the base fragment, so these base helpers fulfil the
        // ReaderView contract.
        super.toastLong(messageId, params);
    }

    @Override
    public void showProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void dismissProgressDialog() {
        super.dismissProgressDialog();
    }

    @Override
    public void finishView() {
        // The activity is null once the fragment is detached; in that case nothing happens.
        Activity activity = getActivity();
        if(activity != null)
            activity.finish();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // VIEW PAGER PAGE CHANGE LISTENER
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) { }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only handle the current page once scrolling has settled
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int viewPagerPosition = mViewPager.getCurrentItem();
            // The presenter handles the new page before the indicator moves, and both use the
            // pager's current item rather than a position passed in.
            presenter.handlePageSelectedAtPosition(viewPagerPosition);
            trySetBookmarkIndicatorPosition(viewPagerPosition);
        }
    }

    /**
     * Pages with no known dimension leave the indicator where it is.
     */
    private void trySetBookmarkIndicatorPosition(int position) {
        try{
            setBookmarkIndicatorPosition(position);
        }catch (PageNotFoundException ignored) { }
    }

    private void setBookmarkIndicatorPosition(int position) throws PageNotFoundException {
        Dimension pageDim = mViewPagerAdapter.getPageDimension(position);
        // Places the indicator from the page's own width and height, so it follows each page's
        // size.
        mBookmarkIndicator.setPosition(pageDim.mWidth, pageDim.mHeight);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // MOVEMENT GESTURE LISTENER
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSwipedUp() { }

    /**
     * Shows the pull-down bar at once and reports the event to the presenter for logging.
     */
    @Override
    public void onSwipedDown() {
        animatePullDownLayoutIn();
        presenter.logFlurryShowPullDownLayout();
    }

    /**
     * A zero delay also replaces any delay left on the animator.
     */
    private void animatePullDownLayoutIn() {
        animatePullDownLayoutInWithDelay(0);
    }

    /**
     * Every touch-down hides the pull-down bar, so touching a page dismisses it.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        animatePullDownLayoutOut();
        return false;
    }


}
