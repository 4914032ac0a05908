/*
 * Shows the kiosk grid of covers for one filter mode and keeps it in step with the local database
 * and the server. Loading is a chain of async steps: the category selection is read from the
 * database, then promotion elements decide the header, and only then are covers queried and given
 * to the grid adapter. When a network is available, a server update runs with the swipe-refresh
 * spinner as its progress indicator, and the grid is reloaded once the database has been updated.
 * Otto events from elsewhere in the app reload or redraw items while the fragment is resumed. An
 * edit mode lets the user select covers for PDF sharing or deletion under per-mode eligibility
 * rules.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.CoversGridAdapter;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseEditableImageAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.EditMode;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseEditableGridFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.CoversGridOnScrollListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.presenters.PromotionElementsPresenter;
import com.zaltafen.pmx_client.updaters.CoversUpdater;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DeletionHelper;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.inappbilling.AmazonInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadCancelledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EnableEditButtonsEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.LongPressCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshCoversAdapterEvent;
import com.zaltafen.pmx_client.views.SwapIconView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class CoversFragment extends BaseEditableGridFragment<Cover>{

    private static final String LOG_TAG = CoversFragment.class.getSimpleName();

    /**
     * Holds the enum name of the filter mode; initArguments parses it with FilterMode.valueOf, so
     * it must match a constant exactly.
     */
    private static final String BUNDLE_KEY_FILTER_MODE_NAME = "bundle_key_filter_mode_name";

    /**
     * 45 dp converted to pixels once, when the class loads; for example density 2.0 gives 90 px,
     * and density 1.5 gives 67.5, which the cast truncates to 67.
     */
    public static final int COVERS_TOP_OFFSET = (int) (45 * PMXApplication.getDisplayMetrics().density);

    /**
     * Used when the fragment has no arguments; initArguments and the show methods replace it.
     */
    private FilterMode mFilterMode = FilterMode.CATEGORY_SELECTION;
    /**
     * Null until the first async category-selection lookup calls back; the event handlers and
     * refresh methods that read it assume that lookup has finished.
     */
    private CategorySelection mCurrentCategorySelection;

    private CoversGridAdapter mGridAdapter;
    private CoversGridOnScrollListener mOnScrollListener;

    private SlidingMenu mSlidingMenu;
    private SwipeRefreshLayout mRefreshLayout;
    private View mFilterTitleContainer;
    /**
     * Last translation given to the title container; -1 means none yet, so the first non-negative
     * position always passes the change check in setKioskFilterTitlePosition.
     */
    private int mFilterTitleContainerY = -1;

    /**
     * Chooses which covers shouldSelectCover accepts; with NONE no cover is eligible.
     */
    private EditMode mEditMode = EditMode.NONE;

    private PromotionElementsPresenter mPromotionElementsPresenter;
    /**
     * Root view from initViews, used to find the refresh layout and the promotion header
     * container.
     */
    private View mLayout;

    /**
     * The filter mode name must be a FilterMode constant name; a null or unknown name makes
     * valueOf throw when onCreate runs.
     */
    public static CoversFragment instantiateWithArgs(Context context, String filterModeName) {
        final CoversFragment f = (CoversFragment) instantiate(context, CoversFragment.class.getName());

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_FILTER_MODE_NAME, filterModeName);
        f.setArguments(args);

        return f;
    }

    public CoversFragment() {
        super(R.layout.covers_fragment, R.id.covers_grid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the views exist, so the filter mode is known when initViews builds the
        // scroll listener.
        initArguments();
    }

    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            final String name = args.getString(BUNDLE_KEY_FILTER_MODE_NAME);
            mFilterMode = FilterMode.valueOf(name);
        }
    }

    @Override
    protected void initViews(View view) {
        // The base class runs first because the steps below use mGridView from it. Order matters:
        // the refresh layout must exist before initCoversGridAdapter hands it to the scroll
        // listener, and the async load goes last because its callbacks use the presenter, adapter
        // and title container.
        super.initViews(view);
        mLayout = view;

        initSlidingMenu();
        initPromotionElementsPresenter();
        initSwipeRefreshLayout();
        initKioskFilterTitle();
        initCoversGridAdapter();
        initViewsDependingOnFilterModeAndCategorySelectionAsync();
    }

    private void initSlidingMenu() {
        // Assumes the host is a MainActivity; any other host throws a ClassCastException here.
        final MainActivity activity = (MainActivity) getActivity();
        mSlidingMenu = activity.getSlidingMenu();
    }
    
    private void initPromotionElementsPresenter() {
        mPromotionElementsPresenter = new PromotionElementsPresenter();
    }

    private void initSwipeRefreshLayout() {
        mRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.covers_grid_swipe_refresh_layout);
        mRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.active);
        mRefreshLayout.setColorSchemeResources(R.color.kiosk_covers_title);
        // Kept disabled so that pulling the grid does not start a refresh; the layout serves as
        // the spinner for showProgressDialog.
        mRefreshLayout.setEnabled(false);
    }

    private void initKioskFilterTitle() {
        final Activity activity = getActivity();
        // The title container is in the activity's layout, not the fragment's, and stays null when
        // no activity is attached; every later use checks for null.
        if (activity != null) {
            mFilterTitleContainer = activity.findViewById(R.id.kiosk_filter_title_container);
        }
    }

    private void initCoversGridAdapter() {
        // mGridAdapter keeps the plain adapter for data calls, while the grid itself gets the
        // animation wrapper set up next.
        mGridAdapter = new CoversGridAdapter(mGridView);
        mGridAdapter.setTopOffset(COVERS_TOP_OFFSET);
        initSwingBottomInAnimation();
        initOnScrollListener();
    }

    private BaseAdapterViewWithHeaderAdapter.ScrollCallback createGridScrollCallback() {
        return new BaseAdapterViewWithHeaderAdapter.ScrollCallback() {

            @Override
            public void onScrollChanged(int y) {
                setKioskFilterTitleTranslationY(y);
            }
        };
    }

    /**
     * The title follows the scroll until the promotion header has gone, then sticks at the top.
     * With a header height of 300, y = 120 gives translation -120 and position 180, while y = 500
     * gives -300 and position 0. An empty grid keeps the title at 300, and with no header it stays
     * at 0.
     */
    private void setKioskFilterTitleTranslationY(int y) {
        final int promotionHeaderHeight = mPromotionElementsPresenter.getPromotionHeaderHeight();

        final int translation = y <= promotionHeaderHeight ? -y : -promotionHeaderHeight;

        if (mPromotionElementsPresenter.isPromotionHeaderVisible()) {
            if (mGridAdapter.getCount() == 0) {
                setKioskFilterTitlePosition(promotionHeaderHeight);
            } else {
                setKioskFilterTitlePosition(promotionHeaderHeight + translation);
            }
        } else {
            setKioskFilterTitlePosition(0);
        }
    }

    private void setKioskFilterTitlePosition(int y) {
        // Changes the view only when the position differs from the last one applied, and makes the
        // container visible each time it does.
        if (mFilterTitleContainer != null && y != mFilterTitleContainerY) {
            showFilterTitleContainer();
            mFilterTitleContainer.setTranslationY(y);
            mFilterTitleContainerY = y;
        }
    }

    private void showFilterTitleContainer() {
        mFilterTitleContainer.setVisibility(View.VISIBLE);
    }

    private void initOnScrollListener() {
        // One object acts as both scroll and touch listener; its category selection is set later,
        // by handleUpdateOnScrollListener, once the selection has loaded.
        mOnScrollListener = new CoversGridOnScrollListener(mRefreshLayout, mFilterMode);
        mGridView.setOnScrollListener(mOnScrollListener);
        mGridView.setOnTouchListener(mOnScrollListener);
    }

    private void initSwingBottomInAnimation() {
        // The wrapper must know the list view to run its swing-in animation, and the grid must
        // show the wrapper instead of mGridAdapter.
        final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(mGridAdapter);
        animationAdapter.setAbsListView(mGridView);
        mGridView.setAdapter(animationAdapter);
    }

    private void initViewsDependingOnFilterModeAndCategorySelectionAsync() {
        // Only ALL_EDITIONS loads the all-categories selection; CATEGORY_SELECTION and DOWNLOADED
        // both start from the stored current selection.
        if (mFilterMode == FilterMode.ALL_EDITIONS) {
            initViewsDependingOnAllCategorySelectionAsync();

        } else { // filter mode based on the chosen category selection
            initViewsDependingOnCurrentCategorySelectionAsync();
        }
    }

    private void initViewsDependingOnAllCategorySelectionAsync() {
        // An empty category list goes to the list-based lookup instead of an id; the same listener
        // receives the result as for the id lookup.
        final List<Category> categoryIdsAll = new ArrayList<>();
        AsyncDatabaseHelper.getCategorySelection(categoryIdsAll, createGetCategorySelectionListener());
    }

    private void initViewsDependingOnCurrentCategorySelectionAsync() {
        final long currentCategorySelectionId = PreferencesHelper.getCurrentCategorySelectionId();
        AsyncDatabaseHelper.getCategorySelection(currentCategorySelectionId, createGetCategorySelectionListener());
    }

    @NonNull
    private AutomaticInvokerTaskListener<CategorySelection> createGetCategorySelectionListener() {
        return new AutomaticInvokerTaskListener<CategorySelection>() {

            @Override
            public void onTaskFinished(CategorySelection result) {
                initViewsDependingOnCategorySelection(result);
            }

            @Override
            public void onTaskFailed(Exception e) {
                final CategorySelection categorySelection = CategorySelection.createWithoutCategories();
                initViewsDependingOnCategorySelection(categorySelection);
            }
        };
    }

    /**
     * Order matters: filter params are copied while the old selection is still in the field, then
     * the field is replaced before the steps that read it, and the server update is requested
     * last.
     */
    private void initViewsDependingOnCategorySelection(CategorySelection categorySelection) {
        prepareCategorySelectionForAllCoversIfNeeded(categorySelection);
        mCurrentCategorySelection = categorySelection;
        handleUpdateOnScrollListener(mCurrentCategorySelection);
        initViewsDependingOnCurrentCategorySelection();
        tryRequestCoversUpdateIfNetwork(mCurrentCategorySelection);
    }

    private void prepareCategorySelectionForAllCoversIfNeeded(CategorySelection categorySelection) {
        // Keeps the active filter when switching to all editions; on the first load the field is
        // null and nothing is copied.
        if (mFilterMode == FilterMode.ALL_EDITIONS && mCurrentCategorySelection != null) {
            categorySelection.setFilterParams(mCurrentCategorySelection.getFilterParams());
        }
    }

    private void handleUpdateOnScrollListener(CategorySelection categorySelection) {
        // if current category has changed, there is no need to update on scroll listener
        if (categorySelection.getId() == mCurrentCategorySelection.getId()) {
            mOnScrollListener.setCategoryAndFilterMode(categorySelection, mFilterMode);
        }
    }


    private void initViewsDependingOnCurrentCategorySelection() {
        // Covers are queried only after the promotion elements are handled, so the header state is
        // settled before the grid is filled.
        mGridAdapter.addScrollCallback(createGridScrollCallback());
        handlePromotionHeaderVisibilityAsync();
    }

    private void handlePromotionHeaderVisibilityAsync() {
        AsyncDatabaseHelper.getPromotionElements(new AutomaticInvokerTaskListener<List<PromotionElement>>() {

            @Override
            public void onTaskFinished(List<PromotionElement> promotionElements) {
                handlePromotionHeaderVisibility(promotionElements);
                setCoversToGridAdapterAsync();
            }
        });
    }

    private void setCoversToGridAdapterAsync() {
        // Reads mCurrentCategorySelection when the query starts, not when it finishes.
        getCoversAsync(mCurrentCategorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {

            @Override
            public void onTaskFinished(List<Cover> covers) {
                mGridAdapter.setCovers(covers);
            }
        });
    }

    private void getCoversAsync(CategorySelection categorySelection, AutomaticInvokerTaskListener<List<Cover>> taskListener) {
        // The query depends on both the filter mode and the selection; mFilterMode is read when
        // the call is made.
        AsyncDatabaseHelper.getCovers(mFilterMode, categorySelection, taskListener);
    }

    private void handlePromotionHeaderVisibility(List<PromotionElement> promotionElements) {
        // The presenter gets a new pager adapter built from these elements each time; the setters
        // run before handlePromotionHeaderVisibility, which then reports back through the listener
        // below.
        mPromotionElementsPresenter.init(mLayout, mGridAdapter, new PromotionViewPagerAdapter(mContext, getChildFragmentManager(), promotionElements));
        mPromotionElementsPresenter.setFilterMode(mFilterMode);
        mPromotionElementsPresenter.setSlidingMenu(mSlidingMenu);
        mPromotionElementsPresenter.setListener(createPromotionElementsPresenterListener());
        mPromotionElementsPresenter.handlePromotionHeaderVisibility(promotionElements);
    }

    private PromotionElementsPresenter.Listener createPromotionElementsPresenterListener() {
        return new PromotionElementsPresenter.Listener() {

            @Override
            public void onVisibilityHandled(boolean showPromotionHeader) {
                // Once the header decision is made, the title may have moved, so the spinner's end
                // position is worked out again from it.
                handleShowKioskFilterTitleContainer(showPromotionHeader);
                handleSetProgressViewEndTarget();
            }

            @Override
            public void onHide() {
                // With the header hidden, the title is pinned at the top.
                setKioskFilterTitlePosition(0);
            }
        };
    }

    private void handleShowKioskFilterTitleContainer(boolean showPromotionHeader) {
        // True when the container exists and either no header is shown, or a header is shown and
        // the title sits below the top. Header shown at translation 0 gives false, header shown at
        // 180 gives true, and no header gives true at any translation. The title stays hidden
        // while the filter overlay is visible.
        final boolean animate = mFilterTitleContainer != null && (showPromotionHeader && mFilterTitleContainer.getTranslationY() > 0 || !showPromotionHeader);
        if (animate && !isFilterOverlayFragmentVisible()) {
            showFilterTitleContainer();
        }
    }

    private boolean isFilterOverlayFragmentVisible() {
        return UiUtils.isFilterOverlayFragmentVisible(getFragmentManager());
    }

    private void handleSetProgressViewEndTarget() {
        if (mFilterTitleContainer != null && mRefreshLayout != null && isAdded()) {
            // The spinner ends just below the title: translation 300 plus a dimension of 60 px
            // gives 360. isAdded is checked first because getResources throws when the fragment is
            // not attached.
            final int cutOff = (int) (mFilterTitleContainer.getTranslationY() + getResources().getDimension(R.dimen.covers_fragment_progress_indicator_top_offset));
            mRefreshLayout.setProgressViewEndTarget(true, cutOff);
        }
    }

    private void tryRequestCoversUpdateIfNetwork(CategorySelection categorySelection) {
        // Without a network there is no server request and no spinner; the grid keeps what the
        // database holds.
        if (NetworkHelper.isNetworkAvailable()) {
            tryRequestCoversUpdate(categorySelection);
        }
    }

    private void tryRequestCoversUpdate(CategorySelection categorySelection) {
        // A missing category is only logged; the grid keeps its database content.
        try {
            requestCoversUpdate(categorySelection);
        } catch (CategoryNotFoundException e) {
            Log.e(LOG_TAG, ":: tryRequestCoversUpdate ::", e);
        }
    }

    private void requestCoversUpdate(final CategorySelection categorySelection) throws CategoryNotFoundException {
        // The spinner starts before the request, and every listener outcome except onJsonParsed
        // stops it.
        showProgressDialog();
        CoversUpdater updater = new CoversUpdater(categorySelection, createUpdateListener(categorySelection));
        updater.requestUpdate();
    }

    /**
     * The selection is captured so that each callback can compare it with whichever selection is
     * current when the response arrives.
     */
    private UpdateListener<CoversContainer> createUpdateListener(final CategorySelection categorySelection) {
        return new UpdateListener<CoversContainer>() {

            @Override
            public void onJsonParsed(CoversContainer covers) {
                // do nothing
            }

            @Override
            public void onDatabaseUpdated(CoversContainer covers) {
                // The grid and the scroll listener are refreshed only if this selection is still
                // current; billing products are then refreshed, and the spinner stops last.
                setCoversAsyncIfNeeded(categorySelection);
                handleUpdateOnScrollListener(categorySelection);
                refreshAmazonIabProductsIfNeeded();
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                toastLong(R.string.toast_error_persisting_covers_failed);
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onResponseFailed(String error) {
                handleCoversUpdateResponseFailed(error);
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onNothingDidChange() {
                dismissProgressDialogIfNeeded();
            }
        };
    }

    private void setCoversAsyncIfNeeded(CategorySelection categorySelection) {
        // Results for a selection the user has since left are not shown.
        if (categorySelection.getId() == mCurrentCategorySelection.getId()) {
            setCoversAsync(categorySelection);
        }
    }

    private void refreshAmazonIabProductsIfNeeded() {
        // Billing is initialised again only when the singleton is the AmazonInAppBillingHelper
        // subtype.
        final InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            inAppBillingHelper.initInAppBilling();
        }
    }

    private void handleCoversUpdateResponseFailed(String error) {
        // The server's error text is formatted into the toast.
        toastLong(R.string.toast_error_fetching_covers, error);
    }

    private void dismissProgressDialogIfNeeded() {
        // Dismisses only when the spinner is running.
        if (isProgressDialogShowing()) {
            dismissProgressDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // instance state is intentionally not saved
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration on resume and unregistration on pause limit the @Subscribe handlers to the
        // resumed state, and the presenter follows the same cycle.
        mPromotionElementsPresenter.onResume();
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPromotionElementsPresenter.onPause();
        tryUnregisterEventBus();
    }

    @Override
    public BaseEditableImageAdapter<Cover> getGridAdapter() {
        return mGridAdapter;
    }

    /**
     * Refreshes cover data for the current selection while keeping the images already loaded, as
     * after returning from the reader.
     */
    public void refreshCoversDataExceptImagesAsync() {
        getCoversAsync(mCurrentCategorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {

            @Override
            public void onTaskFinished(List<Cover> covers) {
                mGridAdapter.refreshCoversDataExceptImages(covers);
            }
        });

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside edit mode the long press is consumed by returning true, after the pressed
        // cover's selection is set, the edit buttons are updated and LongPressCoverEvent is
        // posted.
        if (mGridAdapter.isInEditMode()) { // in edit mode the regular long click handling applies
            return super.onItemLongClick(parent, view, position, id);

        } else { // otherwise preselect the cover and notify about the long press
            handlePreSelectCover(position);
            handleInvokeEnableEditButtons();
            EventBusProvider.getInstance().post(new LongPressCoverEvent());
            return true;
        }
    }

    private void handlePreSelectCover(int position) {
        final Cover cover = mGridAdapter.getItem(position);
        // The result is also used to deselect: a cover that does not qualify is set to not
        // selected.
        final boolean isSelected = shouldPreSelectCover(cover);
        cover.setSelected(isSelected);
    }

    private boolean shouldPreSelectCover(Cover cover) {
        final Boolean deletionModeEnabled = Branding.getBoolean("deletion_mode_enabled");
        final boolean pdfShareViaEmailEnabled = PreferencesHelper.isPdfShareViaEmailEnabled();

        // Exactly one of the branding flag and the PDF-share preference must be on. Deletion on
        // with sharing off selects downloaded covers, deletion off with sharing on selects
        // PDF-sharable covers, and both on or both off select nothing.
        return (deletionModeEnabled && !pdfShareViaEmailEnabled && cover.isDownloaded()) ||
                (!deletionModeEnabled && pdfShareViaEmailEnabled && cover.isPdfSharable());
    }

    @Override
    public void onItemClickInEditMode(View view, Cover cover) {
        handleSetCoverSelectedIfNeeded(view, cover);
    }

    /**
     * Taps on covers that do not qualify for the current edit mode are ignored.
     */
    private void handleSetCoverSelectedIfNeeded(View view, Cover cover) {
        final boolean shouldSelectCover = shouldSelectCover(cover);
        if (shouldSelectCover) {
            handleSetCoverSelected(view, cover);
        }
    }

    private boolean shouldSelectCover(Cover cover) {
        return (mEditMode == EditMode.PDF_SHARING && cover.isPdfSharable())
                || (mEditMode == EditMode.DELETION && cover.isDownloaded());
    }

    private void handleSetCoverSelected(View view, Cover cover) {
        // Toggles the selection, swaps the item's check icon to match, then works out the edit
        // buttons' state again across all selected covers.
        final boolean isSelected = !cover.isSelected();
        cover.setSelected(isSelected);
        swapSelectedIcon(view, isSelected);
        handleInvokeEnableEditButtons();
    }

    private void swapSelectedIcon(View view, boolean isSelected) {
        final SwapIconView icon = (SwapIconView) view.findViewById(R.id.covers_grid_item_selected_icon);
        icon.swap(isSelected ? R.string.icon_circle_checkmark_filled : R.string.icon_circle_checkmark);
    }

    private void handleInvokeEnableEditButtons() {
        // The buttons are enabled when at least one cover is selected.
        final boolean buttonsEnabled = !mGridAdapter.getSelectedCovers().isEmpty();
        EventBusProvider.getInstance().post(new EnableEditButtonsEvent(buttonsEnabled));
    }

    @Override
    protected void showProgressDialog() {
        // The refresh layout's spinner stands in for a dialog; isAdded guards the resource lookup
        // in handleSetProgressViewEndTarget.
        if (isAdded()) {
            handleSetProgressViewEndTarget();
            mRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected void dismissProgressDialog() {
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    protected boolean isProgressDialogShowing() {
        return mRefreshLayout.isRefreshing();
    }

    /**
     * Unlike setCoversToGridAdapterAsync, this uses the given selection and leaves out the
     * promotion step.
     */
    private void setCoversAsync(CategorySelection categorySelection) {
        getCoversAsync(categorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {

            @Override
            public void onTaskFinished(List<Cover> covers) {
                setCovers(covers);
            }
        });
    }

    /**
     * Does nothing if initViews has not yet created the adapter.
     */
    private void setCovers(List<Cover> covers) {
        if (mGridAdapter != null) {
            mGridAdapter.setCovers(covers);
        }
    }

    /**
     * After the helper deletes an edition, the covers are reloaded in full and the spinner stops.
     */
    private AutomaticInvokerTaskListener<Void> createEditionDeletedListener() {
        return new AutomaticInvokerTaskListener<Void>() {

            @Override
            public void onTaskFinished(Void result) {
                refreshCoversData();
                dismissProgressDialog();
            }
        };
    }

    /**
     * Replaces the grid's covers in full, images included, unlike
     * refreshCoversDataExceptImagesAsync.
     */
    public void refreshCoversData() {
        getCoversAsync(mCurrentCategorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {

            @Override
            public void onTaskFinished(List<Cover> covers) {
                mGridAdapter.setCovers(covers);
            }
        });
    }

    @Override
    public void onItemClick(View view, Cover item) {
        handleOpenCoverIfNetwork(item);
    }

    /**
     * A new helper is built for each open, and it drives the flow by calling back into the
     * listener for each UI step.
     */
    private void handleOpenCoverIfNetwork(Cover cover) {
        final OpenCoverHelper helper = new OpenCoverHelper(createOpenCoverListener());
        helper.setEditionDeletedListener(createEditionDeletedListener());
        helper.handleOpenCoverIfNetwork(cover);
    }

    private OpenCoverHelper.Listener createOpenCoverListener() {
        return new OpenCoverHelper.Listener() {

            @Override
            public void onLaunchReader(Cover cover) {
                // request code of the reader activity, checked in onActivityResult
                ActivityLauncher.launchReaderActivityForResult(getActivity(), cover, 1001);
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener buttonListener, CompoundButton.OnCheckedChangeListener checkBoxListener) {
                // The helper's listeners handle the two buttons and the "don't show again" check
                // box.
                DialogHelper.showDialogWithCheckBox(mContext, R.string.alert_dialog_should_delete_edition_title, R.string.alert_dialog_should_delete_edition_message,
                        R.string.ok, R.string.go_to_settings, R.string.dont_show_dialog_again, buttonListener, checkBoxListener);
            }

            @Override
            public void onLaunchSettings() {
                ActivityLauncher.launchSettingsDialog(mContext);
            }

            @Override
            public void onOpenFailed(Exception e) {
                toastLong(R.string.error_init_reader);
            }

            @Override
            public void onShowProgressDialog() {
                showProgressDialog();
            }

            @Override
            public void onDismissProgressDialog() {
                dismissProgressDialog();
            }
        };
    }

    @Subscribe
    public void onRefreshCoversAdapter(RefreshCoversAdapterEvent event) {
        setCoversAsync(mCurrentCategorySelection);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code used when the reader was launched; covers are refreshed with
        // any result code.
        if (requestCode == 1001) {
            refreshCoversDataExceptImagesAsync();
        }
    }

    /**
     * The mode is set before the lookup, so the scroll listener and the covers query pick up
     * CATEGORY_SELECTION.
     */
    public void showCoversOfCurrentCategorySelectionAsync() {
        mFilterMode = FilterMode.CATEGORY_SELECTION;
        initViewsDependingOnCurrentCategorySelectionAsync();
    }

    /**
     * Always loads the all-categories selection, but the current filter params carry over only
     * when filterMode is ALL_EDITIONS; for example, DOWNLOADED leaves them out.
     */
    public void showAllCovers(FilterMode filterMode) {
        mFilterMode = filterMode;
        initViewsDependingOnAllCategorySelectionAsync();
    }

    /**
     * Keeps the current selection and does no new lookup or server request; only the mode, the
     * covers, the scroll listener and the promotion header are updated.
     */
    public void showDownloadedCovers() {
        mFilterMode = FilterMode.DOWNLOADED;
        setCoversAsync(mCurrentCategorySelection);
        setFilterModeToOnScrollListener();
        handlePromotionHeaderVisibilityAsync();
    }

    private void setFilterModeToOnScrollListener() {
        if (mOnScrollListener != null) {
            mOnScrollListener.setFilterMode(mFilterMode);
        }
    }

    /**
     * Does nothing before the adapter exists.
     */
    public void clearCovers() {
        if (mGridAdapter != null) {
            mGridAdapter.clearCovers();
        }
    }

    /**
     * This handler and the four below redraw the items for download, parse and network changes
     * without reloading images.
     */
    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onCompleteEditionDownloadFailed(CompleteEditionDownloadFailedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onOpenCover(OpenCoverEvent event) {
        // Edit mode is turned off even when no cover with this edition id is found.
        final long editionId = event.mEditionId;
        tryHandleOpenCover(editionId);
        disableEditMode();
    }

    private void tryHandleOpenCover(long editionId) {
        try {
            handleOpenCoverWithId(editionId);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleOpenCover ::", e);
        }
    }

    private void handleOpenCoverWithId(long editionId) throws CoverNotFoundException {
        // The database read throws CoverNotFoundException for an unknown id, which
        // tryHandleOpenCover logs.
        final Cover cover = DatabaseHelper.getCover(editionId);
        handleOpenCoverIfNetwork(cover);
    }

    @Subscribe
    public void onEditionDownloadCancelled(EditionDownloadCancelledEvent event) {
        // In DOWNLOADED mode a cancelled download can change which covers belong in the list, so
        // the full list is reloaded; other modes only refresh the item data.
        if (mFilterMode == FilterMode.DOWNLOADED) {
            refreshCoversData();
        } else {
            refreshCoversDataExceptImagesAsync();
        }
    }

    @Subscribe
    public void onFilterApplied(FilterAppliedEvent event) {
        // The filter params change on the shared selection object, local results are shown at
        // once, and the server is asked for an update when a network is available.
        mCurrentCategorySelection.setFilterParams(event.mFilterParams);
        setCoversAsync(mCurrentCategorySelection);
        tryRequestCoversUpdateIfNetwork(mCurrentCategorySelection);
    }

    @Subscribe
    public void onFilterResetted(FilterResettedEvent event) {
        // Unlike onFilterApplied, the server update is requested before the local reload and
        // without a network check.
        mCurrentCategorySelection.resetFilterParams();
        tryRequestCoversUpdate(mCurrentCategorySelection);
        setCoversAsync(mCurrentCategorySelection);
        handleUpdateOnScrollListener(mCurrentCategorySelection);
    }

    public void refreshPromotionDataIfNeeded() {
        // Reloading the promotion elements also reloads the covers, because
        // handlePromotionHeaderVisibilityAsync chains into setCoversToGridAdapterAsync.
        handlePromotionHeaderVisibilityAsync();
    }

    @Subscribe
    public void onAdapterViewScrolledAtTop(AdapterViewSrolledAtTopEvent event) {
        // Uses a delay value of 250 at the top and 0 at the bottom.
        initRectToIgnoreWithDelayIfAllowed(250);
    }

    private void initRectToIgnoreWithDelayIfAllowed(int delay) {
        // Does nothing if the presenter has not been created yet.
        if (mPromotionElementsPresenter != null) {
            mPromotionElementsPresenter.initRectToIgnoreWithDelayIfAllowed(delay);
        }
    }

    @Subscribe
    public void onAdapterViewScrolledToBottom(AdapterViewSrolledToBottomEvent event) {
        initRectToIgnoreWithDelayIfAllowed(0);
    }

    public void enableEditMode(EditMode editMode) {
        // The mode is stored before the adapter is told, so that shouldSelectCover applies it; the
        // promotion header drops to 30 percent opacity while editing.
        mEditMode = editMode;
        mGridAdapter.setEditMode(editMode);
        setPromotionHeaderAlpha(0.3f);
        super.enableEditMode();
    }

    private void setPromotionHeaderAlpha(float alpha) {
        // A layout without the header container is left unchanged.
        final View promotionHeaderContainer = mLayout.findViewById(R.id.promotion_header_container);
        if (promotionHeaderContainer != null) {
            promotionHeaderContainer.setAlpha(alpha);
        }
    }

    @Override
    public void disableEditMode() {
        // Resets the mode so that taps no longer select, and restores the header to full opacity.
        mEditMode = EditMode.NONE;
        setPromotionHeaderAlpha(1.0f);
        super.disableEditMode();
    }

    public void shareSelectedCoverPdfs() {
        // The selection is read before edit mode is turned off, and the same list is passed to the
        // mail intent and the analytics log.
        final List<Cover> selectedCovers = mGridAdapter.getSelectedCovers();
        ActivityLauncher.launchMailToSharePdf(mContext, selectedCovers);
        disableEditMode();
        FlurryHelper.logKioskSharePdfsEvent(selectedCovers);
    }

    public void handleDeleteSelectedCoversAsync() {
        // A single cover is deleted without asking; any other count, including zero, opens a
        // confirmation dialog that shows that count.
        final List<Cover> selectedCovers = mGridAdapter.getCoversToDelete();
        if (selectedCovers.size() == 1) {
            deleteSelectedCoversAsync(selectedCovers);
        } else {
            showSelectedCoversDeletionDialog(selectedCovers);
        }
    }

    private void showSelectedCoversDeletionDialog(final List<Cover> coversToDelete) {
        final String title = getString(R.string.alert_dialog_delete_selected_editions_title);
        final String message = getString(R.string.alert_dialog_delete_selected_editions_message, coversToDelete.size());
        DialogHelper.showAlertDialog(mContext, title, message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button deletes; any other button does nothing here.
                final boolean isOkButtonClicked = which == DialogInterface.BUTTON_POSITIVE;
                if (isOkButtonClicked) {
                    deleteSelectedCoversAsync(coversToDelete);
                }
            }
        });
    }

    private void deleteSelectedCoversAsync(List<Cover> coversToDelete) {
        // Edit mode stays on until the helper reports that deletion has finished.
        final AutomaticInvokerTaskListener<Void> taskListener = new AutomaticInvokerTaskListener<Void>() {

            @Override
            public void onTaskFinished(Void result) {
                disableEditMode();
            }
        };

        final DeletionHelper helper = new DeletionHelper();
        helper.deleteEditionsAsync(coversToDelete, taskListener);
    }
}
