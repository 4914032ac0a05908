/*
 * Drives the edition reader screen. It parses the cover and an optional search result handed in as
 * JSON. When a view attaches, it starts the free-reading countdown, asks for storage permission
 * before downloading the edition, loads the edition from the database and shows its pages at a
 * chosen start page. Page indices and view-pager positions are converted back and forth depending
 * on whether one or two pages share a screen, and each page selection is persisted, requests page
 * downloads, posts an event and logs analytics. Event-bus subscribers react to zoom, navigation,
 * hotzone taps, bookmarks, download progress, purchases and back presses, and widget taps are
 * dispatched by type to article, media, web, mail, page-link or deep-link handling. Most callbacks
 * that reach the view first check isViewAttached, because results arrive asynchronously from the
 * database, the download manager and the server.
 */
package com.zaltafen.pmx_client.mvpviews.reader;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Hotzone;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.RxHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.download.messengers.AutoReplyMessageListener;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.AnimateSearchHotzoneEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadStartedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzonesMissedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.JumpToPaymentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.LaunchMediaPlayerEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PDFViewZoomedInEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PDFViewZoomedOutEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PagesParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PressedBackEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationPageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationSearchItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderViewZoomOutEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshHotzonesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SetWidgetIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SetWidgetIconInProgressEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToggleBookmarkEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToggleVideoViewEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TransformPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UnregisterEventBusEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class ReaderPresenter extends MvpPmxBasePresenter<ReaderView> {
    private static final String LOG_TAG = ReaderPresenter.class.getSimpleName();

    /**
     * Parsed in the constructor and left null if the JSON cannot be parsed; most cover-dependent
     * steps (view setup, download, edition loading, event filtering) check for null first.
     */
    private Cover mCover;
    /**
     * Assigned only by handleEditionLoadedIfAllowed while a view is attached, so it is null until
     * the first database load or parsed edition arrives; several handlers read it without a null
     * check.
     */
    private Edition mEdition;
    /**
     * Consumed once by handleIfOpenedBySearch and then cleared, so it only affects the first
     * edition load.
     */
    private SearchResult mSearchResult;
    /**
     * Request code from the opening intent; isOpenedFromReader compares it with 2001.
     */
    private int mRequestCode;
    /**
     * Start page index from the intent; a negative value means none and falls through in
     * getInitialPageIndex.
     */
    private int mIntentPageIndex;
    /**
     * Start page id from the intent; a negative value means none. onPagesParsed resets it to -1
     * after using it, so that jump happens once.
     */
    private long mIntentPageId;

    /**
     * Captured once at construction; together with the cover's landscape single-page flag it
     * decides whether one or two pages share a pager position.
     */
    private boolean mIsPortrait;
    /**
     * Last zoom scale above 1 reported by TransformPageEvent; values over 1.1 make a page change
     * either lock paging or zoom out.
     */
    private float mCurrentPageScale;
    /**
     * Created only when free reading is enabled and time is left; otherwise it stays null, which
     * cancelFreeReadingTimerIfNeeded allows for.
     */
    private CountDownTimer mFreeReadingTimer;

    /**
     * Page indices to return to on back press: animateToViewPagerPosition pushes the page being
     * left, and jumpToPreviousPage pops without pushing.
     */
    private Stack<Integer> mPageJumpBackStack;
    private DownloadManager mDownloadManager;
    /**
     * Collects the delayed actions from executeWithDelay so detachView can cancel them with one
     * call.
     */
    private CompositeSubscription mCompositeSubscription;

    /**
     * Parsing failures leave mCover or mSearchResult null instead of throwing, so the presenter
     * can still be built from a malformed intent.
     */
    public ReaderPresenter(int requestCode, int pageIndex, long pageId, String coverAsString, String searchResultAsString) {
        mRequestCode = requestCode;
        mIntentPageIndex = pageIndex;
        mIntentPageId = pageId;
        mIsPortrait = Utils.isDeviceInPortrait();
        mPageJumpBackStack = new Stack<>();
        mDownloadManager = DownloadManager.getInstance();
        mCompositeSubscription = new CompositeSubscription();

        tryInitCover(coverAsString);
        tryInitSearchResult(searchResultAsString);
    }

    /**
     * Any exception from parsing is swallowed without logging and leaves mCover as it was.
     */
    public void tryInitCover(String coverAsString) {
        try {
            initCover(coverAsString);
        } catch (Exception e) {
            return;
        }
    }

    private void initCover(String coverAsString) throws Exception {
        mCover = GsonHelper.parseCoverFromJson(coverAsString);
    }

    /**
     * Unlike tryInitCover, a failure here is logged; it leaves mSearchResult null, which
     * getInitialPageIndex and handleIfOpenedBySearch treat as no search.
     */
    private void tryInitSearchResult(String searchResultAsString) {
        try {
            mSearchResult = GsonHelper.parseSearchResultFromJson(searchResultAsString);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryInitSearchResult ::", e);
        }
    }

    /**
     * Runs setup in this order on every attach. Each cover-dependent step is skipped when mCover
     * is null, while the timer and the lock-screen check depend only on branding and the persisted
     * free-reading time.
     */
    @Override
    public void attachView(ReaderView view) {
        super.attachView(view);
        initFreeReadingTimerIfNeeded();
        initViewsDependingOnCoverIfPossible(view);
        handleStartEditionDownload(view);
        loadEditionAsyncIfPossible();
        handleShowLockScreenViewIfNeeded();
    }

    /**
     * Starts the countdown only when branding enables free reading and persisted time remains;
     * with 0 or less left, handleShowLockScreenViewIfNeeded deals with the lock instead.
     */
    private void initFreeReadingTimerIfNeeded() {
        long freeReadingMillisLeft = PreferencesHelper.getFreeReadingMillisLeft();

        if (Branding.getBoolean("free_reading_enabled") && freeReadingMillisLeft > 0) {
            initFreeReadingTimer(freeReadingMillisLeft);
        }
    }

    private void initFreeReadingTimer(long freeReadingMillisLeft) {
        // Ticks every 10 000 ms, and each tick persists the remaining time, so the countdown
        // carries across sessions and the saved value trails real time by less than one interval.
        mFreeReadingTimer = new CountDownTimer(freeReadingMillisLeft, 10 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                PreferencesHelper.setFreeReadingMillisLeft(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                handleFreeReadingTimeIsOver();
            }
        };
        mFreeReadingTimer.start();
    }

    /**
     * Persists exactly 0 because the last tick may have saved a positive remainder;
     * isFreeReadingTimeOver then reports the time as over on later attaches.
     */
    private void handleFreeReadingTimeIsOver() {
        PreferencesHelper.setFreeReadingMillisLeft(0);
        trySendCheckPlaceAtLocationRequest();
    }

    /**
     * If the server API is not initialized, the failure is only logged, and neither the location
     * service nor the lock screen is started.
     */
    private void trySendCheckPlaceAtLocationRequest() {
        try {
            sendCheckPlaceAtLocationRequest();
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, " :: trySendCheckPlaceAtLocationRequest :: ", e);
        }
    }

    /**
     * A successful response is parsed as a Place; a failed request leads to the lock screen.
     */
    private void sendCheckPlaceAtLocationRequest() throws ApiNotInitializedException {
        ServerHelper.sendCheckPlaceAtLocationRequest(new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader response, int statusCode) {
                tryHandleConnectedToPlace(response);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                launchLockScreenActivityIfAllowed();
            }
        });
    }

    /**
     * A parse error is handled like a failed request and launches the lock screen.
     */
    private void tryHandleConnectedToPlace(Reader response) {
        try {
            handleConnectedToPlace(GsonHelper.parsePlaceFromJson(response));
        } catch (Exception e) {
            launchLockScreenActivityIfAllowed();
        }
    }

    /**
     * When the server returns a place, the location observer service is started with it and the
     * lock screen is not launched.
     */
    private void handleConnectedToPlace(Place place) {
        if (isViewAttached()) {
            getView().startLocationObserverService(place);
        }
    }

    /**
     * Guards against the server callback arriving after the view detached.
     */
    private void launchLockScreenActivityIfAllowed() {
        if (isViewAttached()) {
            getView().launchLockScreenActivity();
        }
    }

    /**
     * Skipped when the cover JSON failed to parse, so the pull-down title and position stay unset.
     */
    private void initViewsDependingOnCoverIfPossible(ReaderView view) {
        if (mCover != null) {
            initViewsDependingOnCover(view);
        }
    }

    private void initViewsDependingOnCover(ReaderView view) {
        initPullDownLayoutPositionIfNeeded(view);
        view.setPullDownEditionTitle(mCover.mTitle);
    }

    /**
     * The pull-down layout position is initialized only when isOpenedFromReader is false.
     */
    private void initPullDownLayoutPositionIfNeeded(ReaderView view) {
        if (!isOpenedFromReader()) {
            view.initPullDownLayoutPosition();
        }
    }

    /**
     * True only for request code 2001; it also picks the close path in handleCloseEdition and the
     * source label in handleLogFlurryAtPageSelected.
     */
    private boolean isOpenedFromReader() {
        return mRequestCode == 2001;
    }

    /**
     * The download starts only after the view's external-storage permission check reports granted;
     * a denial shows a long toast if a view is still attached.
     */
    public void handleStartEditionDownload(ReaderView readerView) {
        readerView.checkExternalStoragePermission(new PermissionHelper.Listener() {
            @Override
            public void onPermissionGranted() {
                startEditionDownload();
            }

            @Override
            public void onPermissionDenied() {
                toastLongIfAllowed(R.string.toast_storage_permission_denied);
            }
        });
    }

    /**
     * Also reached from the purchase, voucher and user-request handlers; does nothing without a
     * cover.
     */
    public void startEditionDownload() {
        if (mCover != null) {
            mDownloadManager.startEditionDownloadAsyncIfNetwork(mCover);
        }
    }

    private void loadEditionAsyncIfPossible() {
        if (mCover != null) {
            loadEditionAsync();
        }
    }

    /**
     * Reads the stored edition by the cover's edition id; the result is applied only if a view is
     * still attached when the task finishes.
     */
    private void loadEditionAsync() {
        AsyncDatabaseHelper.getEdition(mCover.mEditionId, new AutomaticInvokerTaskListener<Edition>() {
            @Override
            public void onTaskFinished(Edition edition) {
                handleEditionLoadedIfAllowed(edition);
            }
        });
    }

    /**
     * Shared by the database load and onEditionParsed. mEdition is replaced only while a view is
     * attached, and every step below reads it, so it is assigned first. The start index is
     * computed before handleIfOpenedBySearch clears the search result, and the pager moves there
     * after 100 ms.
     */
    private void handleEditionLoadedIfAllowed(Edition edition) {
        if (isViewAttached()) {
            mEdition = edition;
            ReaderView readerView = getView();
            hideProgressContainer(readerView);
            setUpViewPagerAdapter(readerView, edition.shouldUsePdf());
            handleEditionIsPreview(readerView);
            showPages(readerView);
            handleJumpToPaymentPageButtonVisibility(readerView);
            setInitialViewPagerPositionWithDelay(getInitialPageIndex());
            handleIfOpenedBySearch();
        }
    }

    private void hideProgressContainer(ReaderView readerView) {
        readerView.hideProgressContainer();
    }

    /**
     * pdfEnabled comes from the edition's shouldUsePdf, and the cover is passed to the adapter
     * right after setup.
     */
    private void setUpViewPagerAdapter(ReaderView readerView, boolean pdfEnabled) {
        readerView.setUpViewPagerAdapter(pdfEnabled);
        readerView.setCoverToViewPagerAdapter(mCover);
    }

    private void handleEditionIsPreview(ReaderView readerView) {
        if (mEdition.isPreview()) {
            readerView.showEditionIsPreview();
        } else {
            readerView.showEditionIsFullVersion();
        }
    }

    /**
     * An edition without pages leaves the pager unfilled; pages added later by onPagesParsed are
     * shown through showPagesIfAllowed.
     */
    private void showPages(ReaderView readerView) {
        List<Page> pageList = mEdition.getPages();
        if (!pageList.isEmpty()) {
            readerView.showPages(pageList);
        }
    }

    /**
     * The delay is added to mCompositeSubscription, so detaching within 100 ms cancels it, and the
     * attach check repeats when it fires.
     */
    private void setInitialViewPagerPositionWithDelay(final int initialPageIndex) {
        executeWithDelay(100, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                setInitialViewPagerPositionIfAllowed(initialPageIndex);
            }
        });
    }

    /**
     * Wraps RxHelper's delayed execution and registers the subscription for cancellation in
     * detachView. Once that CompositeSubscription is unsubscribed, RxJava 1 unsubscribes anything
     * added to it afterwards right away.
     */
    private <T> void executeWithDelay(int delay, Action1<T> actionToExecute) {
        mCompositeSubscription.add(RxHelper.executeWithDelay(delay, actionToExecute));
    }

    /**
     * Priority: the search result's page, then a non-negative intent page index, then a
     * non-negative intent page id resolved through the edition, otherwise the edition's stored
     * current page with 0 as default. For example, index -1 and id 57 yield the index of page 57.
     */
    private int getInitialPageIndex() {
        return mSearchResult != null
                ? mSearchResult.mPageIndex
                : mIntentPageIndex >= 0 ? mIntentPageIndex
                : mIntentPageId >= 0 ? getPageIndex(mIntentPageId)
                : mEdition.getCurrentPageIndex(0);
    }

    /**
     * A page id missing from the edition falls back to the page count in single-page mode or twice
     * the count in two-page mode; with 12 pages in two-page mode that gives 24.
     */
    private int getPageIndex(long initialPageId) {
        int initialPageIndex;
        try {
            initialPageIndex = mEdition.getPageIndex(initialPageId);
        } catch (PageNotFoundException e) {
            initialPageIndex = isSinglePage() ? mEdition.getPagesCount() : mEdition.getPagesCount() * 2;
        }
        return initialPageIndex;
    }

    /**
     * Two pages share a pager position only in landscape when the cover does not ask for single
     * pages; mIsPortrait is not updated after construction.
     */
    private boolean isSinglePage() {
        return mIsPortrait || mCover.mIsLandscapeSinglePage;
    }

    private void setInitialViewPagerPositionIfAllowed(int initialPageIndex) {
        if (isViewAttached()) {
            setInitialViewPagerPosition(getView(), initialPageIndex);
        }
    }

    /**
     * Moving the pager alone is not enough: the selection side effects (persisting, downloads,
     * event, analytics) are run explicitly for the start page.
     */
    private void setInitialViewPagerPosition(ReaderView readerView, int initialPageIndex) {
        setViewPagerPosition(readerView, initialPageIndex);
        handlePageSelectedAtPageIndex(initialPageIndex);
    }

    private void setViewPagerPosition(ReaderView readerView, int pageIndex) {
        readerView.setViewPagerPosition(convertPageIndexToViewPagerPosition(pageIndex));
    }

    /**
     * In single-page mode, index and position are the same.
     */
    private int convertPageIndexToViewPagerPosition(int pageIndex) {
        return !isSinglePage() ?
                convertPageIndexToViewPagerPositionForLandscape(pageIndex) : pageIndex;
    }

    /**
     * Page 0 stands alone at position 0, then pages pair up: 1 and 2 map to 1, 3 and 4 map to 2.
     * For example, index 4 is even, so 4 / 2 = 2; index 3 is odd, so 3 / 2 + 1 = 2.
     */
    private int convertPageIndexToViewPagerPositionForLandscape(int pageIndex) {
        return (pageIndex == 0) ? 0
                : (pageIndex % 2 == 0) ? (pageIndex / 2) : (pageIndex / 2 + 1);
    }

    /**
     * Records the page being left so a back press can return to it; called for every jump that has
     * pushing enabled.
     */
    private void pushPageIndexToPageJumpStackIfNeeded(int pageIndex) {
        mPageJumpBackStack.push(pageIndex);
    }

    /**
     * Each selection persists the page, requests its file downloads, posts PageSelectedEvent and
     * logs analytics, in that order.
     */
    private void handlePageSelectedAtPageIndex(final int pageIndex) {
        persistSelectedPageAsync(pageIndex);
        tryHandleDownloadSeparatePageIfAllowed(pageIndex);
        invokePageSelected(pageIndex);
        handleLogFlurryAtPageSelected();
    }

    /**
     * Inverse of the landscape mapping, returning the left page of a pair: position 0 gives 0 and
     * position p gives 2p - 1, so position 2 gives 3. Index 4 converted to a position and back
     * therefore becomes 3, the first page of its pair.
     */
    private int convertViewPagerPositionToPageIndex(int position) {
        return !isSinglePage() ?
                (position == 0) ? 0 : position * 2 - 1
                : position;
    }

    /**
     * The page number and bookmark indicator are refreshed only after the update task finishes.
     */
    private void persistSelectedPageAsync(final int pageIndex) {
        AsyncDatabaseHelper.updateEditionWithCurrentPageIndex(mEdition,
                pageIndex, new AutomaticInvokerTaskListener<Void>() {
                    @Override
                    public void onTaskFinished(Void result) {
                        tryUpdateViewsDependingOnCurrentPage();
                    }
                });
    }

    /**
     * A missing current page or any other failure only logs a warning with the message, leaving
     * the page number and bookmark views unchanged.
     */
    private void tryUpdateViewsDependingOnCurrentPage() {
        try {
            updateViewsDependingOnCurrentPage();
        } catch (Exception e) {
            Log.w(LOG_TAG, ":: tryUpdateViewsDependingOnCurrentPage ::"
                    + e.getMessage());
        }
    }

    private void updateViewsDependingOnCurrentPage() throws PageNotFoundException {
        Page curPage = mEdition.getCurrentPage();
        updatePullDownPageNumberIfAllowed(curPage.mIndex);
        updateBookmarkViewsAsync(curPage);
    }

    /**
     * Shown one-based, so page index 0 is displayed as 1; nothing is shown unless branding enables
     * reader page numbers.
     */
    private void updatePullDownPageNumberIfAllowed(int pageIndex) {
        if (isViewAttached() && Branding.getBoolean("reader_page_numbers_enabled")) {
            getView().updatePullDownPageNumber(pageIndex + 1);
        }
    }

    /**
     * Asks the database whether the page is bookmarked, and applies the answer only if the view is
     * still attached.
     */
    private void updateBookmarkViewsAsync(final Page page) {
        AsyncDatabaseHelper.isPageBookmarked(page, new AutomaticInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Boolean result) {
                updateBookmarkViewsIfAllowed(result);
            }
        });
    }

    private void updateBookmarkViewsIfAllowed(boolean isPageBookmarked) {
        if (isViewAttached()) {
            updatePullDownPageNumber(isPageBookmarked);
        }
    }

    /**
     * Switches the view's bookmark marker to match isPageBookmarked.
     */
    private void updatePullDownPageNumber(boolean isPageBookmarked) {
        if (isPageBookmarked) {
            getView().markPageAsBookmarked();
        } else {
            getView().markPageAsNotBookmarked();
        }
    }

    /**
     * Needs an attached view with storage permission, plus either Wi-Fi or any network when
     * downloads are not limited to Wi-Fi. Because && binds tighter than ||, mobile data counts
     * only when the Wi-Fi-only preference is off.
     */
    private void tryHandleDownloadSeparatePageIfAllowed(int pageIndex) {
        if (isViewAttached() && getView().isWriteExternalStoragePermissionGranted() &&
                (NetworkHelper.isConnectedToWifi() ||
                        NetworkHelper.isNetworkAvailable() && !PreferencesHelper.isDownloadOnlyViaWifi())) {
            tryHandleDownloadSeparatePage(pageIndex);
        }
    }

    /**
     * Any failure, including a missing page, is logged so page selection carries on.
     */
    private void tryHandleDownloadSeparatePage(int pageIndex) {
        try {
            handleDownloadSeparatePage(pageIndex);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleDownloadSeparatePage ::" + e, e);
        }
    }

    /**
     * In two-page mode the page at pageIndex and the next one are both requested, e.g. index 3
     * downloads pages 3 and 4. If the second lookup throws, the first request has already been
     * issued and the exception reaches tryHandleDownloadSeparatePage.
     */
    private void handleDownloadSeparatePage(int pageIndex) throws PageNotFoundException {
        if (isSinglePage()) {
            mDownloadManager.handleDownloadSeparatePageAsync(mEdition.getPage(pageIndex));
        } else {
            mDownloadManager.handleDownloadSeparatePageAsync(mEdition.getPage(pageIndex));
            mDownloadManager.handleDownloadSeparatePageAsync(mEdition.getPage(pageIndex + 1));
        }
    }

    private void invokePageSelected(int pageIndex) {
        EventBusProvider.getInstance().post(new PageSelectedEvent(pageIndex));
    }

    /**
     * Ends the reader_show_page timed event first. Payment pages are logged with a source of
     * pageSlide or search, chosen by isOpenedFromReader; other pages go through
     * logReaderShowPageEvent.
     */
    private void handleLogFlurryAtPageSelected() {
        FlurryHelper.endTimedEvent("reader_show_page");
        if (mEdition.isCurPagePayment()) {
            FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover,
                    isOpenedFromReader() ? "pageSlide" : "search");
        } else {
            FlurryHelper.logReaderShowPageEvent(mEdition);
        }
    }

    /**
     * Only previews get the button, and it is hidden while the current page is the payment page;
     * full editions leave it untouched here.
     */
    private void handleJumpToPaymentPageButtonVisibility(ReaderView readerView) {
        if (mEdition.isPreview()) {
            if (mEdition.isCurPagePayment()) {
                readerView.hideJumpToPaymentPageButton();
            } else {
                readerView.showJumpToPaymentPageButton();
            }
        }
    }

    /**
     * Entry point for pager position changes from the view. The zoom check runs before the new
     * index is persisted, so the edition's current page still refers to the page being left.
     */
    public void handlePageSelectedAtPosition(int position) {
        final int pageIndex = convertViewPagerPositionToPageIndex(position);
        handlePageZoomedBehaviorIfNeeded(pageIndex);
        handlePageSelectedAtPageIndex(pageIndex);
    }

    /**
     * A scale up to 1.1 counts as not zoomed, and this handling is skipped.
     */
    private void handlePageZoomedBehaviorIfNeeded(int pageIndex) {
        if (mCurrentPageScale > 1.1f) {
            handlePageZoomedBehavior(pageIndex);
        }
    }

    /**
     * If the index equals the edition's current page, the zoomed page stays and paging is locked.
     * Otherwise the zoom is reset through ReaderViewZoomOutEvent and the stored scale goes back to
     * 1.0.
     */
    private void handlePageZoomedBehavior(int pageIndex) {
        if (pageIndex == getCurrentPageIndexFromEdition()) {
            setPagingEnabledIfAllowed(false);
        } else {
            invokeZoomOutReaderView();
            mCurrentPageScale = 1.0f;
        }
    }

    /**
     * Falls back to 0 before an edition is loaded.
     */
    private int getCurrentPageIndexFromEdition() {
        return mEdition != null ? mEdition.getCurrentPageIndex(0) : 0;
    }

    private void setPagingEnabledIfAllowed(boolean pagingEnabled) {
        if (isViewAttached()) {
            getView().setPagingEnabled(pagingEnabled);
        }
    }

    private void invokeZoomOutReaderView() {
        EventBusProvider.getInstance().post(new ReaderViewZoomOutEvent());
    }

    /**
     * Highlights the matching hotzone, retitles the payment page after 200 ms and opens the
     * article after 500 ms. Clearing mSearchResult afterwards stops a later onEditionParsed from
     * repeating this or returning to the search page.
     */
    private void handleIfOpenedBySearch() {
        if (mSearchResult != null) {
            invokeAnimateSearchHotzoneIfAllowed(mSearchResult.mTextWidgetId);
            invokeChangePaymentPageTitleWithDelay();
            handleOpenArticleActivityWithDelay(mSearchResult.mTextWidgetId, mSearchResult.mArticleText);
            mSearchResult = null;
        }
    }

    /**
     * The delay goes through mCompositeSubscription, so it is dropped if the view detaches first;
     * the article check runs when the delay fires.
     */
    private void handleOpenArticleActivityWithDelay(final long textWidgetId, final String articleText) {
        executeWithDelay(500, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                handleOpenArticleActivityIfAllowed(textWidgetId, articleText);
            }
        });
    }

    /**
     * Posted only when branding enables search highlighting; textWidgetId selects the hotzone to
     * animate.
     */
    private void invokeAnimateSearchHotzoneIfAllowed(long textWidgetId) {
        if (Branding.getBoolean("reader_search_highlighting_enabled")) {
            EventBusProvider.getInstance().post(new AnimateSearchHotzoneEvent(textWidgetId));
        }
    }

    /**
     * Unlike executeWithDelay, this subscription is not added to mCompositeSubscription, so
     * detachView does not cancel it.
     */
    private void invokeChangePaymentPageTitleWithDelay() {
        RxHelper.executeWithDelay(200, new Action1<Object>() {
            @Override
            public void call(Object o) {
                EventBusProvider.getInstance().post(
                        new ChangePaymentPageTitleEvent(R.string.paymentpage_search_text));
            }
        });
    }

    /**
     * Locks only when free reading is enabled and no time is left; in attachView this runs after
     * any countdown has been started.
     */
    public void handleShowLockScreenViewIfNeeded() {
        if (isFreeReadingTimeOver()) {
            handleShowLockScreenView();
        }
    }

    /**
     * With the feature disabled, the time never counts as over, whatever value is stored.
     */
    private boolean isFreeReadingTimeOver() {
        return Branding.getBoolean("free_reading_enabled") &&
                PreferencesHelper.getFreeReadingMillisLeft() <= 0;
    }

    /**
     * With a location available, the server is asked whether the user is at a place; without one,
     * the lock screen is launched directly.
     */
    private void handleShowLockScreenView() {
        if (LocationHelper.getInstance().isLocationAvailable()) {
            trySendCheckPlaceAtLocationRequest();
        } else {
            launchLockScreenActivityIfAllowed();
        }
    }

    public Cover getCover() {
        return mCover;
    }

    /**
     * Both overrides only delegate to the base presenter.
     */
    @Override
    public void tryRegisterEventBus() {
        super.tryRegisterEventBus();
    }

    @Override
    public void tryUnregisterEventBus() {
        super.tryUnregisterEventBus();
    }

    public void logFlurryShowPullDownLayout() {
        FlurryHelper.logEvent("reader_show_pulldown_menu");
    }

    /**
     * Stops the edition updater and cancels pending delayed actions and the countdown; the
     * remaining free-reading time was already persisted by the last tick.
     */
    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        mDownloadManager.cancelEditionUpdaterIfRunning();
        mCompositeSubscription.unsubscribe();
        cancelFreeReadingTimerIfNeeded();
    }

    private void cancelFreeReadingTimerIfNeeded() {
        if (mFreeReadingTimer != null) {
            mFreeReadingTimer.cancel();
        }
    }

    /**
     * While a PDF page is zoomed in, paging is locked and the payment button and bookmark
     * indicator animate away.
     */
    @Subscribe
    public void onPDFViewZoomedIn(PDFViewZoomedInEvent event) {
        if (isViewAttached()) {
            ReaderView readerView = getView();
            readerView.setPagingEnabled(false);
            readerView.animateJumpToPaymentButtonOut();
            readerView.animateBookmarkIndicatorOut();
        }
    }

    /**
     * Reverses the zoom-in: paging resumes, the payment button returns, and the bookmark indicator
     * comes back only if the current page is bookmarked.
     */
    @Subscribe
    public void onPDFViewZoomedOut(PDFViewZoomedOutEvent event) {
        if (isViewAttached()) {
            ReaderView readerView = getView();
            readerView.setPagingEnabled(true);
            readerView.animateJumpToPaymentButtonIn();
            tryAnimateBookmarkIndicatorInIfNeededAsync(readerView);
        }
    }

    /**
     * A missing current page is logged and the indicator stays hidden.
     */
    private void tryAnimateBookmarkIndicatorInIfNeededAsync(ReaderView readerView) {
        try {
            animateBookmarkIndicatorInIfNeededAsync(readerView);
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryAnimateBookmarkIndicatorInIfNeededAsync ::", e);
        }
    }

    /**
     * The database answer is applied to the view captured at call time, without checking
     * attachment again.
     */
    private void animateBookmarkIndicatorInIfNeededAsync(final ReaderView readerView)
            throws PageNotFoundException {
        AsyncDatabaseHelper.isPageBookmarked(mEdition.getCurrentPage(),
                new AutomaticInvokerTaskListener<Boolean>() {
                    @Override
                    public void onTaskFinished(Boolean result) {
                        if (result) {
                            readerView.animateBookmarkIndicatorIn();
                        }
                    }
                });
    }


    /**
     * Scales of 1 or less are ignored and do not reset mCurrentPageScale; the view decides paging
     * from the scale and the horizontal translation.
     */
    @Subscribe
    public void onTransformPage(TransformPageEvent event) {
        if (isViewAttached() && event.mScale > 1f) {
            getView().handlePagingEnabled(event.mScale, event.mTranslationX);
            mCurrentPageScale = event.mScale;
        }
    }

    /**
     * The view animates to its last pager item directly, so the current page is not pushed onto
     * the back stack.
     */
    @Subscribe
    public void onJumpToPaymentPage(JumpToPaymentPageEvent event) {
        if (isViewAttached()) {
            getView().animateViewPagerToLastItem();
        }
    }

    /**
     * The value passed in is a page index; animateToViewPagerPosition converts it to a pager
     * position.
     */
    private void animateToViewPagerPositionIfAllowed(int position) {
        if (isViewAttached()) {
            animateToViewPagerPosition(getView(), position);
        }
    }

    private void animateToViewPagerPosition(ReaderView readerView, int pageIndex) {
        animateToViewPagerPosition(readerView, pageIndex, true);
    }

    /**
     * Pushes the current page index before animating so back returns there. Back navigation passes
     * false so the popped index is not pushed again, which would otherwise make back alternate
     * between two pages.
     */
    private void animateToViewPagerPosition(ReaderView readerView, int pageIndex,
                                            boolean pushToPageJumpStack) {
        if (pushToPageJumpStack) {
            pushPageIndexToPageJumpStackIfNeeded(getCurrentPageIndex());
        }
        readerView.animateToViewPagerPosition(convertPageIndexToViewPagerPosition(pageIndex));
    }

    /**
     * Opens the article only if text mode allows it, and moves to the result's page while
     * recording the current page on the back stack.
     */
    @Subscribe
    public void onClickSearchItem(ReaderNavigationSearchItemClickEvent event) {
        if (isViewAttached()) {
            invokeAnimateSearchHotzoneIfAllowed(event.mSearchResult.mTextWidgetId);
            handleOpenArticleActivityIfAllowed(event.mSearchResult.mTextWidgetId, event.mSearchResult.mArticleText);
            animateToViewPagerPosition(getView(), event.mSearchResult.mPageIndex);
            FlurryHelper.logReaderEvent("reader_tap_search_result", mCover);
        }
    }

    /**
     * Page-list taps are ignored when no view is attached.
     */
    @Subscribe
    public void onClickPageItem(ReaderNavigationPageItemClickEvent event) {
        animateToViewPagerPositionIfAllowed(event.mPageIndex);
    }

    /**
     * Launches the gallery at once, while the pager moves to the image's page once the database
     * returns it, pushing the current page onto the back stack.
     */
    @Subscribe
    public void onClickImageItem(ReaderNavigationImageItemClickEvent event) {
        if (isViewAttached()) {
            ReaderView readerView = getView();
            readerView.launchImageGalleryActivity(event.mImageWidget.mId);
            animateToViewPagerPositionAsync(event.mImageWidget.getPageId());
            FlurryHelper.logOpenImageEvent("navigation", mEdition, event.mImageWidget.mId);
        }
    }

    @Subscribe
    public void onToggleBookmark(ToggleBookmarkEvent event) {
        tryTogglePageBookmarkedAsyncIfPossible();
    }

    /**
     * Toggling is skipped entirely while the edition updater is running; the download manager
     * answers asynchronously.
     */
    private void tryTogglePageBookmarkedAsyncIfPossible() {
        mDownloadManager.isEditionUpdaterRunning(new AutoReplyMessageListener<Boolean>(Boolean.class) {
            @Override
            public void handleReceivedData(Boolean isUpdaterRunning) {
                if (!isUpdaterRunning) {
                    tryTogglePageBookmarkedAsync();
                }
            }
        });
    }

    /**
     * Any exception, such as no edition or no current page yet, is logged and nothing is toggled.
     */
    public void tryTogglePageBookmarkedAsync() {
        try {
            togglePageBookmarkedAsync(mEdition.getCurrentPage());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryTogglePageBookmarkedAsync ::", e);
        }
    }

    /**
     * The current page is captured before the database lookup, so a page change during the lookup
     * still toggles the original page.
     */
    private void togglePageBookmarkedAsync(final Page curPage) {
        AsyncDatabaseHelper.isPageBookmarked(curPage, new AutomaticInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Boolean isPageBookmarked) {
                togglePageBookmarked(curPage, isPageBookmarked);
            }
        });
    }

    /**
     * A bookmarked page is unbookmarked and an unbookmarked one bookmarked, based on the state
     * just read.
     */
    private void togglePageBookmarked(Page curPage, boolean isPageBookmarked) {
        if (isPageBookmarked) {
            unsetPageBookmarkedAsync(curPage);
        } else {
            setPageBookmarkedAsync(curPage);
        }
    }

    /**
     * BookmarkDeletedEvent is posted after the delete completes, and this presenter's own
     * onBookmarkDeleted then updates the view.
     */
    private void unsetPageBookmarkedAsync(Page curPage) {
        AsyncDatabaseHelper.deleteBookmark(curPage, new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
            }
        });
    }

    /**
     * After creation, the event is posted, a thumbnail is made from the new bookmark and the view
     * is told; the analytics event is logged right away, before the database task finishes.
     */
    private void setPageBookmarkedAsync(Page curPage) {
        AsyncDatabaseHelper.createBookmark(curPage, new AutomaticInvokerTaskListener<Bookmark>() {
            @Override
            public void onTaskFinished(Bookmark bookmark) {
                EventBusProvider.getInstance().post(new BookmarkAddedEvent());
                FileHelper.tryCreatePageBookmarkThumbnailAsync(bookmark);
                handleBookmarkAddedIfAllowed();
            }
        });

        FlurryHelper.logReaderEvent("reader_set_bookmarks", mEdition);
    }

    private void handleBookmarkAddedIfAllowed() {
        if (isViewAttached()) {
            getView().handleBookmarkAdded();
        }
    }

    @Subscribe
    public void onBookmarkDeleted(BookmarkDeletedEvent event) {
        if (isViewAttached()) {
            getView().handleBookmarkDeleted();
        }
    }

    /**
     * Ignored once the view reports that onPause was called.
     */
    @Subscribe
    public void onPressedBack(PressedBackEvent event) {
        if (isViewAttached() && !getView().isOnPauseCalled()) {
            handleOnBackPressed();
            FlurryHelper.logEvent("reader_tap_back_button");
        }
    }

    /**
     * Pending page jumps are undone one at a time before the edition is closed.
     */
    private void handleOnBackPressed() {
        if (mPageJumpBackStack.isEmpty()) {
            handleCloseEdition();
        } else {
            jumpToPreviousPage();
        }
    }

    /**
     * When opened from the reader, closing first goes through the storage-limit check; otherwise
     * the view finishes at once. The caller has already checked attachment.
     */
    private void handleCloseEdition() {
        if (isOpenedFromReader()) {
            handleCloseEditionOpenedFromReader();
        } else {
            getView().finishView();
        }
    }

    /**
     * The handler decides, through the listener below, whether to finish, show the storage-limit
     * dialog or open settings.
     */
    private void handleCloseEditionOpenedFromReader() {
        new StorageLimitHandler(createStorageLimitHandlerListener()).handleCloseEditionOpenedFromReader();
    }

    private StorageLimitHandler.Listener createStorageLimitHandlerListener() {
        return new StorageLimitHandler.Listener() {
            @Override
            public void onOpenCoverAllowed() {
                finishViewIfAllowed();
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener onButtonClickListener,
                                                        CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
                showStorageLimitReachedDialogIfAllowed(onButtonClickListener, onCheckedChangeListener);
            }

            @Override
            public void onLaunchSettings() {
                launchSettingsActivityIfAllowed();
            }
        };
    }

    private void finishViewIfAllowed() {
        if (isViewAttached()) {
            getView().finishView();
        }
    }

    private void showStorageLimitReachedDialogIfAllowed(DialogInterface.OnClickListener onButtonClickListener,
                                                        CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (isViewAttached()) {
            getView().showStorageLimitReachedDialog(onButtonClickListener, onCheckedChangeListener);
        }
    }

    private void launchSettingsActivityIfAllowed() {
        if (isViewAttached()) {
            getView().launchSettingsActivity();
        }
    }

    /**
     * Passing false keeps the popped index off the stack; only reached when the stack is non-empty
     * and a view is attached.
     */
    private void jumpToPreviousPage() {
        animateToViewPagerPosition(getView(), mPageJumpBackStack.pop(), false);
    }

    @Subscribe
    public void onHotzoneClicked(HotzoneClickedEvent event) {
        if (isViewAttached()) {
            handleHotzoneClicked(event.mHotzone);
        }
    }

    /**
     * A tap while the pull-down layout is visible only closes that layout; the widget opens only
     * when the layout is hidden.
     */
    private void handleHotzoneClicked(Hotzone hotzone) {
        ReaderView readerView = getView();
        if (readerView.isPullDownLayoutVisible()) {
            readerView.animatePullDownLayoutOut();
        } else {
            openWidget(hotzone.getWidget());
        }
    }

    /**
     * Dispatches by widget type, and unlisted types do nothing. Branches that call getView
     * directly depend on the attachment check in onHotzoneClicked.
     */
    private void openWidget(Widget widget) {
        switch (widget.getType()) {
            case TEXT:
                handleOpenArticleActivityIfAllowed(widget.mId, widget.mContent);
                break;
            case IMAGE:
                openImageGallery(widget);
                break;
            case IMAGE_CLIPPING:
                openImageClipping(widget);
                break;
            case VIDEO:
                handleInvokeToggleVideo(widget);
                break;
            case AUDIO:
                handleOpenAudio(widget);
                break;
            case CLASSIC:
            case GALLERY:
            case MAPS:
                openWidgetActivity(widget);
                break;
            case PAGE:
                tryHandlePageLinkAsync(widget);
                break;
            case URL_INTERN:
            case URL_EXTERN:
            case FACEBOOK:
            case TWITTER:
            case YOUTUBE:
                handleUrlWidget(widget);
                break;
            case EMAIL:
                openMailActivity(widget);
                break;
            case DEEP_LINK:
                tryHandleOpenDeepLink(widget);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by hotzone taps, search-result taps and the delayed open after a search launch.
     */
    private void handleOpenArticleActivityIfAllowed(long widgetId, String articleText) {
        if (isOpenArticleAllowed()) {
            handleOpenArticleActivity(widgetId, articleText);
        }
    }

    /**
     * Articles open only when the edition has text mode enabled and the current page is not the
     * payment page.
     */
    private boolean isOpenArticleAllowed() {
        return mEdition.mIsTextModeEnabled && !mEdition.isCurPagePayment();
    }

    /**
     * How the article is launched depends on whether the edition updater is running, which the
     * download manager reports asynchronously.
     */
    private void handleOpenArticleActivity(final long widgetId, final String articleText) {
        mDownloadManager.isEditionUpdaterRunning(
                new AutoReplyMessageListener<Boolean>(Boolean.class) {
                    @Override
                    public void handleReceivedData(Boolean isUpdaterRunning) {
                        handleLaunchArticleActivityIfAllowed(isUpdaterRunning, articleText, widgetId);
                    }
                });
    }

    /**
     * The open-text analytics event is logged only when the view is still attached.
     */
    private void handleLaunchArticleActivityIfAllowed(boolean isUpdaterRunning, String articleText, long widgetId) {
        if (isViewAttached()) {
            handleLaunchArticleActivity(isUpdaterRunning, articleText, widgetId);
            FlurryHelper.logOpenTextEvent(mEdition, widgetId);
        }
    }

    /**
     * While the updater runs, the article opens from the passed text; otherwise it opens by widget
     * id. Both use the cover's language.
     */
    private void handleLaunchArticleActivity(boolean isUpdaterRunning, String articleText, long widgetId) {
        if (isUpdaterRunning) {
            getView().launchArticleActivity(articleText, mCover.mLanguage);
        } else {
            getView().launchArticleActivity(widgetId, mCover.mLanguage);
        }
    }

    private void openImageGallery(Widget widget) {
        getView().launchImageGalleryActivity(widget.mId);
        FlurryHelper.logOpenImageEvent("page", mEdition, widget.mId);
    }

    private void openImageClipping(Widget widget) {
        getView().launchImageClippingActivity(widget.mId);
        FlurryHelper.logWidgetEvent(mEdition, widget);
    }

    /**
     * A video already on disk toggles the player at once; otherwise it is downloaded first and
     * toggled from the download listener.
     */
    private void handleInvokeToggleVideo(Widget videoWidget) {
        if (videoWidget.hasResourceOnDisk()) {
            tryInvokeToggleVideo(videoWidget);
        } else {
            downloadMediaWidgetAsyncIfNetwork(videoWidget, createVideoDownloadListener());
        }
        FlurryHelper.logWidgetEvent(mEdition, videoWidget);
    }

    /**
     * Failures resolving the edition, page or local file path are logged only.
     */
    private void tryInvokeToggleVideo(Widget videoWidget) {
        try {
            invokeToggleVideo(videoWidget);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryInvokeToggleVideo ::", e);
        }
    }

    private void invokeToggleVideo(Widget videoWidget) throws EditionNotFoundException, PageNotFoundException {
        EventBusProvider.getInstance().post(
                new ToggleVideoViewEvent(videoWidget.mId, videoWidget.getLocalFilePath()));
        FlurryHelper.logWidgetEvent(mEdition, videoWidget);
    }

    /**
     * The listener receives the downloaded widget and toggles playback with it.
     */
    private AutoReplyMessageListener<Widget> createVideoDownloadListener() {
        return new AutoReplyMessageListener<Widget>(Widget.class) {
            @Override
            public void handleReceivedData(Widget videoWidget) {
                ReaderPresenter.this.tryInvokeToggleVideo(videoWidget);
            }
        };
    }

    /**
     * The widget icon switches to in-progress only when a download actually starts; without
     * network, a toast is shown and nothing is downloaded.
     */
    private void downloadMediaWidgetAsyncIfNetwork(Widget widget, AutoReplyMessageListener<Widget> messageListener) {
        if (NetworkHelper.isNetworkAvailable()) {
            mDownloadManager.downloadSeparateWidgetAsync(widget, messageListener);
            invokeSetWidgetIconInProgress(widget);
        } else {
            getView().toastLong(R.string.toast_no_network_for_classic_widget);
        }
    }

    private void invokeSetWidgetIconInProgress(Widget widget) {
        EventBusProvider.getInstance().post(new SetWidgetIconInProgressEvent(widget.mId));
    }

    /**
     * Audio on disk opens the player directly; otherwise the player opens after the download and
     * the icon is reset.
     */
    private void handleOpenAudio(Widget audioWidget) {
        if (audioWidget.hasResourceOnDisk()) {
            launchMediaPlayerIfAllowed(audioWidget);
        } else {
            downloadMediaWidgetAsyncIfNetwork(audioWidget, createAudioDownloadListener());
        }
        FlurryHelper.logWidgetEvent(mEdition, audioWidget);
    }

    /**
     * Checks attachment because it is also reached from download and database callbacks.
     */
    private void launchMediaPlayerIfAllowed(Widget audioWidget) {
        if (isViewAttached()) {
            getView().launchMediaPlayer(audioWidget);
            FlurryHelper.logWidgetEvent(mEdition, audioWidget);
        }
    }

    private AutoReplyMessageListener<Widget> createAudioDownloadListener() {
        return new AutoReplyMessageListener<Widget>(Widget.class) {
            @Override
            public void handleReceivedData(Widget audioWidget) {
                handleAudioWidgetDownloaded(audioWidget);
            }
        };
    }

    /**
     * Once downloaded, the player is launched if possible and the icon is set back to the audio
     * icon, replacing the in-progress icon set when the download began.
     */
    private void handleAudioWidgetDownloaded(Widget audioWidget) {
        launchMediaPlayerIfAllowed(audioWidget);
        invokeSetWidgetIcon(audioWidget, R.string.icon_widget_audio);
    }

    private void invokeSetWidgetIcon(Widget widget, int resId) {
        EventBusProvider.getInstance().post(new SetWidgetIconEvent(widget.mId, resId));
    }

    /**
     * The widget activity is launched even offline; the toast is only a warning shown afterwards.
     */
    private void openWidgetActivity(Widget widget) {
        getView().launchWidgetActivity(widget.mId);
        FlurryHelper.logWidgetEvent(mEdition, widget);
        showToastIfNoNetwork(R.string.toast_no_network_for_classic_widget);
    }

    private void showToastIfNoNetwork(int resId) {
        if (!NetworkHelper.isNetworkAvailable()) {
            getView().toastLong(resId);
        }
    }

    /**
     * Page-link content must be a page id written as a long; anything else is logged and shows the
     * corrupt-widget toast.
     */
    private void tryHandlePageLinkAsync(Widget pageWidget) {
        try {
            handlePageLinkAsync(pageWidget);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryHandlePageLinkAsync :: widget content is not a long: " +
                    pageWidget.mContent, e);
            getView().toastLong(R.string.toast_error_widget_is_corrupt);
        }
    }

    /**
     * The pager jumps to the linked page once its index is loaded, and the pull-down layout is
     * shown after 500 ms.
     */
    private void handlePageLinkAsync(Widget pageWidget) throws NumberFormatException {
        animateToViewPagerPositionAsync(Long.valueOf(pageWidget.mContent));
        getView().animatePullDownLayoutInWithDelay(500);
        FlurryHelper.logWidgetEvent(mEdition, pageWidget);
    }

    /**
     * Resolves a page id to its index through the database; the jump pushes the current page onto
     * the back stack.
     */
    private void animateToViewPagerPositionAsync(long pageId) {
        AsyncDatabaseHelper.getPage(pageId, new AutomaticInvokerTaskListener<Page>() {
            @Override
            public void onTaskFinished(Page linkedPage) {
                if (isViewAttached()) {
                    animateToViewPagerPosition(getView(), linkedPage.mIndex);
                }
            }
        });
    }

    /**
     * External-browser widgets open their content in the browser; others open the web view
     * activity by widget id.
     */
    private void handleUrlWidget(Widget urlWidget) {
        if (urlWidget.isExternalBrowserWidget()) {
            getView().launchExternalBrowser(urlWidget.mContent);
        } else {
            getView().launchWebViewActivity(urlWidget.mId);
        }
        FlurryHelper.logWidgetEvent(mEdition, urlWidget);
    }

    /**
     * Passes the widget content to the view's mail activity launch.
     */
    private void openMailActivity(Widget mailWidget) {
        getView().launchMailActivity(mailWidget.mContent);
        FlurryHelper.logWidgetEvent(mEdition, mailWidget);
    }

    /**
     * Any failure reading the shared data or starting the open is logged and reported with the
     * reader-init error toast.
     */
    private void tryHandleOpenDeepLink(Widget deepLinkWidget) {
        try {
            handleOpenDeepLink(deepLinkWidget.getSharedData());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleOpenDeepLink ::", e);
            getView().toastLong(R.string.error_init_reader);
        }
    }

    /**
     * Opens the linked edition by id when network allows, keeping the target page number for the
     * new reader.
     */
    private void handleOpenDeepLink(SharedWidgetData data) {
        new OpenCoverHelper(createOpenCoverListener(data.mPageNumber))
                .handleOpenCoverIfNetworkAsync(data.mEditionId);
    }

    /**
     * Launching the linked reader also posts UnregisterEventBusEvent, which onUnregisterEventBus
     * below handles by unregistering this presenter from the bus.
     */
    private OpenCoverHelper.Listener createOpenCoverListener(final int pageNumber) {
        return new OpenCoverHelper.Listener() {
            @Override
            public void onLaunchReader(Cover cover) {
                launchReaderActivityOnPageForResultIfAllowed(cover, pageNumber);
                EventBusProvider.getInstance().post(new UnregisterEventBusEvent());
            }

            @Override
            public void onShowStorageLimitReachedDialog(
                    DialogInterface.OnClickListener onButtonClickListener,
                    CompoundButton.OnCheckedChangeListener onCheckChangeListener) {
                showStorageLimitReachedDialogIfAllowed(onButtonClickListener, onCheckChangeListener);
            }

            @Override
            public void onLaunchSettings() {
                launchSettingsActivityIfAllowed();
            }

            @Override
            public void onOpenFailed(Exception e) {
                toastLongIfAllowed(R.string.error_init_reader);
            }

            @Override
            public void onShowProgressDialog() {
                showProgressDialogIfAllowed();
            }

            @Override
            public void onDismissProgressDialog() {
                dismissProgressDialogIfAllowed();
            }
        };
    }

    private void launchReaderActivityOnPageForResultIfAllowed(Cover cover, int pageNumber) {
        if (isViewAttached()) {
            getView().launchReaderActivityOnPageForResult(cover, pageNumber);
        }
    }

    /**
     * Shared toast helper for callbacks that can arrive after the view detached.
     */
    private void toastLongIfAllowed(int resId) {
        if (isViewAttached()) {
            getView().toastLong(resId);
        }
    }

    private void showProgressDialogIfAllowed() {
        if (isViewAttached()) {
            getView().showProgressDialog();
        }
    }

    private void dismissProgressDialogIfAllowed() {
        if (isViewAttached()) {
            getView().dismissProgressDialog();
        }
    }

    /**
     * Looks up the widget by id and opens the player if the view is still attached.
     */
    @Subscribe
    public void onLaunchMediaPlayer(LaunchMediaPlayerEvent event) {
        launchMediaPlayerIfAllowedAsync(event.mWidgetId);
    }

    private void launchMediaPlayerIfAllowedAsync(long widgetId) {
        AsyncDatabaseHelper.getWidget(widgetId, new AutomaticInvokerTaskListener<Widget>() {
            @Override
            public void onTaskFinished(Widget audioWidget) {
                launchMediaPlayerIfAllowed(audioWidget);
            }
        });
    }

    /**
     * Order matters: the current page is copied from the old edition before
     * handleEditionLoadedIfAllowed replaces mEdition, then progress is refreshed for the new
     * edition. With no view attached, mEdition keeps the old edition.
     */
    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        trySetCurrentPageToEditionIfNeeded(event.mEdition);
        handleEditionLoadedIfAllowed(event.mEdition);
        updateDownloadProgressBarAsyncIfNeeded();
    }

    private void trySetCurrentPageToEditionIfNeeded(Edition newEdition) {
        try {
            setCurrentPageToEditionIfNeeded(newEdition);
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, " :: trySetCurrentPageToEditionIfNeeded :: ", e);
        }
    }

    /**
     * On the first load there is no previous edition, so nothing is copied; a missing page throws
     * to the caller, which logs it.
     */
    private void setCurrentPageToEditionIfNeeded(Edition newEdition) throws PageNotFoundException {
        if (mEdition != null) {
            newEdition.setCurrentPage(mEdition.getCurrentPage());
        }
    }

    /**
     * When a view is attached, the pager position converted to a page index takes precedence over
     * the edition's stored index.
     */
    private int getCurrentPageIndex() {
        return isViewAttached() ? convertViewPagerPositionToPageIndex(getView().getViewPagerPosition())
                : getCurrentPageIndexFromEdition();
    }

    /**
     * Skipped until an edition is loaded; reached from edition, page, thumbnail and widget
     * download events.
     */
    private void updateDownloadProgressBarAsyncIfNeeded() {
        if (mEdition != null) {
            updateDownloadProgressBarAsync();
        }
    }

    /**
     * Counts the edition's files on disk, then asks the download manager whether this edition is
     * downloading before updating the bar.
     */
    private void updateDownloadProgressBarAsync() {
        FileHelper.getAmountOfFilesOnDiskOfEditionAsync(mEdition, new AutomaticInvokerTaskListener<Integer>() {
            @Override
            public void onTaskFinished(Integer filesOnDisk) {
                updateDownloadProgressBarIfDownloadIsRunning(filesOnDisk);
            }
        });
    }

    /**
     * The count is shown only while a download of this edition is in progress.
     */
    private void updateDownloadProgressBarIfDownloadIsRunning(final Integer filesOnDisk) {
        mDownloadManager.isDownloadInProgress(mCover.mEditionId, new AutoReplyMessageListener<Boolean>(Boolean.class) {
            @Override
            public void handleReceivedData(Boolean isRunning) {
                if (isRunning) {
                    updateDownloadProgressBarIfAllowed(filesOnDisk);
                }
            }
        });
    }

    private void updateDownloadProgressBarIfAllowed(Integer filesOnDisk) {
        if (isViewAttached()) {
            getView().updateDownloadProgressBar(filesOnDisk);
        }
    }

    /**
     * Needs mEdition to be set. Pages are appended, the start page is applied, the progress
     * maximum is recalculated and the pages are shown again.
     */
    @Subscribe
    public void onPagesParsed(PagesParsedEvent event) {
        mEdition.addPages(event.mPages);
        handleSetCurrentPageDependingOnIntentPageId();
        setDownloadProgressBarMaxValueAsync();
        showPagesIfAllowed();
    }

    /**
     * A pending intent page id jumps to that page after 100 ms and is then cleared; otherwise the
     * pager's current page becomes the edition's current page.
     */
    private void handleSetCurrentPageDependingOnIntentPageId() {
        if (mIntentPageId >= 0) {
            setInitialViewPagerPositionWithDelay(getPageIndex(mIntentPageId));
            mIntentPageId = -1;
        } else {
            mEdition.setCurrentPage(getCurrentPageIndex());
        }
    }

    /**
     * Counted asynchronously on the edition; the result becomes the progress bar's maximum when a
     * view is attached.
     */
    private void setDownloadProgressBarMaxValueAsync() {
        mEdition.getDownloadableFilesCountAsync(new AutomaticInvokerTaskListener<Integer>() {
            @Override
            public void onTaskFinished(Integer downloadableFilesCount) {
                setDownloadProgressBarMaxValueIfAllowed(downloadableFilesCount);
            }
        });
    }

    private void setDownloadProgressBarMaxValueIfAllowed(int max) {
        if (isViewAttached()) {
            getView().setDownloadProgressBarMaxValue(max);
        }
    }

    private void showPagesIfAllowed() {
        if (isViewAttached()) {
            showPages(getView());
        }
    }

    /**
     * An unchanged edition keeps the loaded pages and current page; only the flag that
     * isOpenArticleAllowed reads is taken over.
     */
    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
        // update text mode enabled flag
        if (mEdition != null) {
            mEdition.mIsTextModeEnabled = event.mEdition.mIsTextModeEnabled;
        }
    }

    /**
     * Once this edition's download is initialized, the current page or pair is requested again and
     * hotzones are refreshed.
     */
    @Subscribe
    public void onEditionDownloadInitialized(EditionDownloadInitializedEvent event) {
        if (mCover != null && event.mEditionId == mCover.mEditionId) {
            tryHandleDownloadSeparatePageIfAllowed(getCurrentPageIndex());
            EventBusProvider.getInstance().post(new RefreshHotzonesEvent());
        }
    }

    /**
     * Events for other editions are ignored.
     */
    @Subscribe
    public void onPageThumbnailDownloaded(PageThumbnailDownloadFinishedEvent event) {
        if (belongsEventToCurrentEdition(event.getEditionId())) {
            updateDownloadProgressBarAsyncIfNeeded();
        }
    }

    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        if (belongsEventToCurrentEdition(event.getEditionId())) {
            updateDownloadProgressBarAsyncIfNeeded();
        }
    }

    /**
     * False without a cover, so these events are dropped when the cover failed to parse.
     */
    private boolean belongsEventToCurrentEdition(long editionId) {
        return mCover != null && editionId == mCover.mEditionId;
    }

    @Subscribe
    public void onWidgetDownloaded(WidgetDownloadedEvent event) {
        if (belongsEventToCurrentEdition(event.getEditionId())) {
            updateDownloadProgressBarAsyncIfNeeded();
        }
    }

    /**
     * Analytics are logged for any finished download as long as an edition is loaded; only hiding
     * the progress bar is limited to this edition.
     */
    @Subscribe
    public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
        logFlurryEditionDownloadFinished();
        if (isViewAttached() && belongsEventToCurrentEdition(event.mEditionId)) {
            getView().hideDownloadProgressBar();
        }
    }

    private void logFlurryEditionDownloadFinished() {
        if (mEdition != null) {
            FlurryHelper.logReaderEvent("edition_download_complete", mEdition);
        }
    }

    /**
     * Logged without checking which edition's download started.
     */
    @Subscribe
    public void onCompleteEditionDownloadStarted(CompleteEditionDownloadStartedEvent event) {
        if (mEdition != null) {
            FlurryHelper.logReaderEvent("edition_download", mEdition);
        }
    }

    @Subscribe
    public void onCompleteEditionDownloadFailed(CompleteEditionDownloadFailedEvent event) {
        if (isViewAttached() && belongsEventToCurrentEdition(event.mEditionId)) {
            getView().hideDownloadProgressBar();
        }
    }

    /**
     * Logged for each missed-hotzone event with the current edition.
     */
    @Subscribe
    public void onHotzonesMissed(HotzonesMissedEvent event) {
        FlurryHelper.logReaderEvent("reader_hotzone_highlight", mEdition);
    }

    /**
     * Starts the edition download after a successful purchase and logs the receipt.
     */
    @Subscribe
    public void onPurchaseSuccess(PurchaseSuccessEvent event) {
        toastLongIfAllowed(R.string.toast_purchase_success);
        startEditionDownload();
        handleLogFlurryPurchaseSuccess(event);
    }

    /**
     * The receipt JSON is logged under inAppBillingReceipt; cover purchases and every other
     * purchase type are logged as separate events.
     */
    private void handleLogFlurryPurchaseSuccess(PurchaseSuccessEvent event) {
        Map<String, String> params = new HashMap<>();
        params.put("inAppBillingReceipt", event.mReceiptJson);
        if (event.mType == PurchaseType.COVER) {
            FlurryHelper.logEvent("transaction_purchase_complete", params);
        } else {
            FlurryHelper.logEvent("transaction_subscription_complete", params);
        }
    }

    @Subscribe
    public void onPurchaseFailed(PurchaseFailedEvent event) {
        toastLongIfAllowed(R.string.toast_product_invalid);
    }

    /**
     * Voucher redemption also starts the download and is logged with the source reader.
     */
    @Subscribe
    public void onVoucherCodeSuccess(VoucherCodeSuccessEvent event) {
        startEditionDownload();
        FlurryHelper.logEvent("transaction_voucher_code_complete", "reader");
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        startEditionDownload();
    }

    /**
     * Also reached when this presenter launches another reader for a deep link.
     */
    @Subscribe
    public void onUnregisterEventBus(UnregisterEventBusEvent event) {
        tryUnregisterEventBus();
    }

}
