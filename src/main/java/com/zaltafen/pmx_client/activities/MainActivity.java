/*
 * Runs the kiosk's main screen: a sliding-menu activity whose middle container shows one fragment
 * at a time (covers, topics, bookmarks, articles or search results), chosen from the current
 * filter mode. A static stack of filter modes records where the user has navigated. Each push
 * saves the new top to preferences, back navigation pops it, and a non-empty search phrase
 * overrides the top as SEARCH_RESULTS. On resume the activity registers for bus events posted by
 * fragments and menus, checks the auth token and requests a profile update; that update's database
 * callback rebuilds the view from the topics count. Toolbar icons slide in and out to enter or
 * leave the edit modes, and the header slides away when a list is scrolled to its bottom.
 */
package com.zaltafen.pmx_client.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingActivity;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.EditMode;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.fragments.CoversFragment;
import com.zaltafen.pmx_client.fragments.FilterOverlayFragment;
import com.zaltafen.pmx_client.fragments.LeftMenuFragment;
import com.zaltafen.pmx_client.fragments.RightMenuFragment;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.fragments.TopicsFragment;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.mvpviews.articles.ArticlesFragment;
import com.zaltafen.pmx_client.updaters.PlacesUpdater;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.updaters.PromotionElementsUpdater;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DeletionHelper;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.ServiceLauncher;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CategoryClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CloseFilterOverlayEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DeactivateFilterIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableEditModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EnableEditButtonsEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterClosedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.LongPressCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCategoryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TopicClickedEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.TextsInARowLayout;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Implements the sliding menu's open callback so that opening either side menu ends any edit mode
 * in progress (see onOpened).
 */
public class MainActivity extends BaseSlidingActivity implements SlidingMenu.OnOpenedListener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Both state keys index the InstanceStateHelper singleton rather than the Bundle passed to
     * onSaveInstanceState.
     */
    private static final String STATE_KEY_SEARCH_PHRASE = "state_key_search_phrase";
    private static final String STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW = "state_key_did_open_external_login_web_view";

    /**
     * Intent extra holding a news text; when it is non-empty the text is shown in a dialog, both
     * in onCreate and in onNewIntent.
     */
    public static final String INTENT_KEY_PUSH_MESSAGE_NEWS = "intent_key_push_message_news";
    /**
     * Duration in milliseconds of sliding the header back in; sliding it out uses a literal 500 ms
     * instead.
     */
    public static final int KIOSK_HEADER_ANIMATION_DURATION = 250;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * REQUEST_CODE_SHOW_HELP also triggers the progress dialog on return.
     */
    public static final int REQUEST_CODE_OPEN_READER = 1001;
    public static final int REQUEST_CODE_SHOW_HELP = 1002;
    public static final int REQUEST_CODE_SHOW_ARTICLES_SLIDER = 1003;
    /**
     * Result code an articles slider returns to ask for a switch back to the all-editions covers
     * view.
     */
    public static final int RESULT_CODE_SWITCH_TO_COVERS = 100;

    /**
     * Static, so it is shared by every instance of this activity and outlives a single instance;
     * the top entry is the current mode unless a search phrase is set.
     */
    private static Stack<FilterMode> mFilterModeStack;

    /**
     * Tracks the fragment last placed in the middle container by replaceMiddleFragment; overlays
     * added with addFragment do not change it, so the instanceof checks below still see the
     * underlying fragment.
     */
    private Fragment mMiddleFragment;
    private IconView mToggleArticlesIcon;

    private SlidingMenu mSlidingMenu;

    private LeftMenuFragment mLeftMenuFragment;
    private RightMenuFragment mRightMenuFragment;

    /**
     * Holds current search phrase. Empty if no search is done currently.
     */
    private String mSearchPhrase;

    private View mLeftMenuIcon;
    private View mRightMenuIcon;
    private View mFilterTitleContainer;
    private TextsInARowLayout mFilterTitleTextsRowLayout;
    private RelativeLayout mSearchInputContainer;
    private IconView mSearchInputIcon;
    private EditText mSearchInput;
    private IconView mFilterIcon;
    private IconView mGoBackIcon;

    /**
     * Height of the main container as first laid out; the header animations use it as the base
     * height to enlarge and then restore.
     */
    private int mMainContainerHeight;

    private View mCancelIcon;
    private View mDeleteIcon;
    private View mPdfShareIcon;

    private View mEditModeSelectionLayout;
    private View mPdfShareModeButton;
    private View mDeletionModeButton;

    private AccelerateInterpolator mAccelerationInterpolator;
    private DecelerateInterpolator mDecelerationInterpolator;

    /**
     * True while the header is slid out of view; the two header animation paths flip it to prevent
     * repeated runs, and new topics fragments are given a top offset of zero while it is set.
     */
    private boolean mIsKioskHeaderOut;

    /**
     * After this, pushFilterModeToStack does nothing until tryInitFilterModeStack creates a new
     * stack.
     */
    public static void clearFilterModeStack() {
        if (mFilterModeStack != null) {
            mFilterModeStack = null;
        }
    }

    /**
     * Calls in onCreate happen in a fixed order: the content views are set before any
     * findViewById, API URLs are loaded before server requests, and the saved search phrase is
     * read before initSearchInput writes it into the text field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setBehindContentView(R.layout.empty_middle_menu_fragment);

        // Paired with DownloadManager.getInstance().unbindService() in onDestroy.
        DownloadManager.instantiate();

        initInterpolators();
        tryInitServerApiUrlsIfNeeded();

        initToolbarButtons();
        initEditModeSelectionLayout();

        // Starts an asynchronous database query. Its callback uses mLeftMenuFragment and several
        // views that are assigned later in this method, so it relies on the result arriving after
        // onCreate returns.
        initViewsDependingOnFilterModeIfNeededAsync();
        initSavedInstanceState();
        initSlidingMenu();
        initLeftMenuFragment();
        initRightMenuFragment();
        initSearchInput();

        initMainContainerHeight();

        // If this is the first launch, the help activity is started for a result; the progress
        // dialog is then shown from onActivityResult when the help screen returns.
        showHelpIfNeeded();
        handleOpenReaderFromStackWidgetIfNeeded();
        applyBrandingSettings();
        handleShowLockScreenViewIfNeeded();
        handlePushNotificationIntent(getIntent());

    }

    private void initInterpolators() {
        mAccelerationInterpolator = new AccelerateInterpolator();
        mDecelerationInterpolator = new DecelerateInterpolator();
    }

    /**
     * A failure to initialise the API URLs is only logged, so that onCreate still finishes
     * building the screen.
     */
    private void tryInitServerApiUrlsIfNeeded() {
        try {
            initServerApiUrlsIfNeeded();
        } catch (ApiNotInitializedException e) {
            DebugLogger.e(e.getMessage());
        }
    }

    /**
     * Reads the API URLs from preferences only when ServerUrlHolder has none yet; otherwise the
     * values already held are kept.
     */
    private void initServerApiUrlsIfNeeded() throws ApiNotInitializedException {
        if (!ServerUrlHolder.isApiUrlsSet()) {
            ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
        }
    }

    private void initToolbarButtons() {
        mLeftMenuIcon = findViewById(R.id.kiosk_toolbar_left_menu_icon);
        mRightMenuIcon = findViewById(R.id.kiosk_toolbar_right_menu_icon);

        mCancelIcon = findViewById(R.id.kiosk_toolbar_cancel_icon);
        mToggleArticlesIcon = (IconView) findViewById(R.id.kiosk_toolbar_toggle_articles_icon);
        mDeleteIcon = findViewById(R.id.kiosk_toolbar_delete_icon);
        mPdfShareIcon = findViewById(R.id.kiosk_toolbar_pdf_share_icon);

        initToolbarButtonsVisibility();
        initToolbarButtonsPosition();
    }

    /**
     * INVISIBLE, unlike GONE, keeps each icon's layout space, so the surrounding toolbar layout
     * does not shift. The method runs again after every profile database update so the icons
     * follow the latest preference and branding values.
     */
    private void initToolbarButtonsVisibility() {
        mPdfShareIcon.setVisibility(PreferencesHelper.isPdfShareViaEmailEnabled() ? View.VISIBLE : View.INVISIBLE);
        mDeleteIcon.setVisibility(Branding.getBoolean("deletion_mode_enabled") ? View.VISIBLE : View.INVISIBLE);
        mToggleArticlesIcon.setVisibility(Branding.getBoolean("stories_enabled") ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The widths are read only after layout, because getWidth() is 0 before that. The cancel icon
     * is then parked left by its own width and the delete and PDF-share icons right by theirs,
     * ready to slide to 0 when an edit mode starts.
     */
    private void initToolbarButtonsPosition() {
        UiUtils.waitForLayoutPrepared(mDeleteIcon, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                mCancelIcon.setTranslationX(-mCancelIcon.getWidth());
                mDeleteIcon.setTranslationX(mDeleteIcon.getWidth());
                mPdfShareIcon.setTranslationX(mPdfShareIcon.getWidth());
            }
        });

    }

    /**
     * The two mode buttons start off-screen by half the screen width on either side, using integer
     * division; for a 1080 px wide screen that is -540 and +540. showEditModeSelectionLayout
     * slides them to 0.
     */
    private void initEditModeSelectionLayout() {
        int color = getResources().getColor(R.color.button_primary);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        mEditModeSelectionLayout = findViewById(R.id.activity_main_edit_mode_selection_layout);
        mPdfShareModeButton = findViewById(R.id.activity_main_pdf_share_mode_selection_button);
        mDeletionModeButton = findViewById(R.id.activity_main_deletion_mode_selection_button);

        UiUtils.setColor(mPdfShareModeButton, color);
        UiUtils.setColor(mDeletionModeButton, color);

        mPdfShareModeButton.setTranslationX(-screenWidth / 2);
        mDeletionModeButton.setTranslationX(screenWidth / 2);
    }

    /**
     * On a first launch, or the first launch since the topics migration, an initial mode is pushed
     * on top of whatever tryInitFilterModeStackIfNeeded put there, and the migration flag is set
     * so that later launches take the first branch. Both branches end by building the view for the
     * current mode.
     */
    private void initViewsDependingOnFilterModeIfNeededAsync() {
        AsyncDatabaseHelper.areTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(final Boolean areTopicsInDatabase) {
                if (PreferencesHelper.wasAppOpenedBefore() && PreferencesHelper.wasOpenedAfterTopicsMigration()) {
                    initViewDependingOnFilterMode();

                } else {
                    tryInitFilterModeStackIfNeeded();
                    pushFilterModeToStack(getInitialFilterMode(areTopicsInDatabase));
                    PreferencesHelper.setWasOpenedAfterTopicsMigration();
                    initViewDependingOnFilterMode();
                }
            }
        });
    }

    /**
     * Stories-first branding takes priority; otherwise the topics view is used only if topics are
     * already in the database. For example, stories_enabled true with stories_first false and no
     * topics stored gives ALL_EDITIONS.
     */
    private FilterMode getInitialFilterMode(boolean areTopicsInDatabase) {
        if (shouldShowStoriesFirst()) {
            return FilterMode.ARTICLES;

        } else {
            return areTopicsInDatabase ? FilterMode.TOPICS : FilterMode.ALL_EDITIONS;
        }
    }

    /**
     * Requires both flags; stories_first alone is not enough here.
     */
    private boolean shouldShowStoriesFirst() {
        return Branding.getBoolean("stories_enabled") && Branding.getBoolean("stories_first");
    }

    /**
     * Rebuilds every filter-dependent part of the UI from getCurrentFilterMode(). The stack is
     * created first so that the title, middle fragment and left-menu check mark all read the same
     * mode.
     */
    private void initViewDependingOnFilterMode() {
        tryInitFilterModeStackIfNeeded();
        initFilterIcons();
        initFilterTitleContainer();
        handleShowMiddleMenuFragment();
        mLeftMenuFragment.initButtonCheckMarkSelection();
        mLeftMenuFragment.refreshAsync();
        // The toggle icon shows the destination rather than the current view: the kiosk icon while
        // articles are visible, and the articles icon otherwise.
        mToggleArticlesIcon.setIcon(isArticlesFragmentVisible() ? R.string.icon_kiosk : R.string.icon_articles);
    }

    private boolean isArticlesFragmentVisible() {
        return (mMiddleFragment instanceof ArticlesFragment);
    }

    /**
     * Creates the stack only when it is missing or empty, so an existing navigation history is
     * kept.
     */
    private void tryInitFilterModeStackIfNeeded() {
        if (Utils.isCollectionEmpty(mFilterModeStack)) {
            tryInitFilterModeStack();
        }
    }

    /**
     * Seeds the new stack with ARTICLES under stories-first branding, or otherwise with the mode
     * saved in preferences. If that throws, the exception is logged and the stack is left empty,
     * so getCurrentFilterMode falls back to ALL_EDITIONS.
     */
    private void tryInitFilterModeStack() {
        try {
            mFilterModeStack = new Stack<FilterMode>();
            pushFilterModeToStack(shouldShowStoriesFirst() ? FilterMode.ARTICLES : PreferencesHelper.getCurrentFilterMode());

        } catch (final Exception e) {
            Log.w(LOG_TAG, " :: tryInitFilterModeStack :: " + e.getMessage());
        }
    }

    /**
     * Every push also saves the mode as the current one in preferences, so a later seed from
     * preferences resumes at the same mode. If the stack is null, neither the push nor the save
     * happens.
     */
    private void pushFilterModeToStack(FilterMode filterMode) {
        if (mFilterModeStack != null) {
            mFilterModeStack.push(filterMode);
            PreferencesHelper.setCurrentFilterMode(filterMode);
        }
    }

    private void initFilterIcons() {
        mFilterIcon = (IconView) findViewById(R.id.kiosk_filter_icon);
        mGoBackIcon = (IconView) findViewById(R.id.kiosk_go_back_icon);

        updateFilterIconStateAsync();
    }

    /**
     * The filter icon's activated state reflects whether a filter is stored in the database; the
     * filter bus events below change it later without querying again.
     */
    private void updateFilterIconStateAsync() {
        AsyncDatabaseHelper.isFilterSet(new AutomaticInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Boolean isFilterSet) {
                mFilterIcon.setActivated(isFilterSet);
            }
        });
    }

    private void initFilterTitleContainer() {
        mFilterTitleContainer = findViewById(R.id.kiosk_filter_title_container);
        mFilterTitleTextsRowLayout = (TextsInARowLayout) findViewById(R.id.activity_main_filter_title_texts_in_row_layout);

        mFilterTitleContainer.setBackgroundColor(getResources().getColor(R.color.kiosk_filter_title_background));

        initFilterTitleText();
        handleGoBackIconVisibility();
    }

    /**
     * SEARCH_RESULTS has no case here, so a search leaves the title to handleSearchPhrase and
     * onSearchFinished. TOPICS and ARTICLES hide the title bar altogether.
     */
    private void initFilterTitleText() {
        switch (getCurrentFilterMode()) {
            case ALL_EDITIONS:
                handleSetFilterTitle(R.string.button_text_all_editions);
                break;

            case DOWNLOADED:
                handleSetFilterTitle(R.string.button_text_downloaded_editions);
                break;

            case CATEGORY_SELECTION:
                handleSetFilterTitleOfCurrentCategorySelectionAsync();
                break;

            case BOOKMARKS:
                handleSetFilterTitle(R.string.button_text_bookmarks);
                break;

            case TOPICS:
                hideFilterTitleContainer();
                break;

            case ARTICLES:
                hideFilterTitleContainer();
                break;
        }
    }

    /**
     * The order of checks matters. An empty stack gives ALL_EDITIONS even during a search, and a
     * non-empty search phrase outranks the stack top, so clearing the phrase returns the user to
     * the mode underneath without any pop.
     */
    private FilterMode getCurrentFilterMode() {
        if (Utils.isCollectionEmpty(mFilterModeStack)) {
            return FilterMode.ALL_EDITIONS;

        } else if (!TextUtils.isEmpty(mSearchPhrase)) {
            return FilterMode.SEARCH_RESULTS;

        } else {
            return mFilterModeStack.peek();
        }
    }

    private void handleSetFilterTitle(final int stringResourceId) {
        handleSetFilterTitle(getString(stringResourceId));
    }

    /**
     * Wraps a single title in a list. Passing "" still gives a one-element list, so the default
     * title in setFilterTitlesOrDefault is not used for it.
     */
    private void handleSetFilterTitle(final String string) {
        final List<String> strings = new ArrayList<String>();
        strings.add(string);

        handleSetFilterTitles(strings);
    }

    /**
     * Sets the bar's background alpha, updates the icons for the current mode, moves the bar back
     * into view unless covers are shown, and then writes the titles.
     */
    private void handleSetFilterTitles(final List<String> titles) {
        UiUtils.setBackgroundAlpha(mFilterTitleContainer, 210);

        handleFilterTitleButtonsVisibility();
        handleFilterTitleContainerPosition();
        setFilterTitlesOrDefault(titles, getString(R.string.button_text_all_editions));
    }

    /**
     * TOPICS and ARTICLES match no case, so their icons keep whatever visibility they already had.
     * DOWNLOADED and BOOKMARKS show the bar but hide both filter-related icons, since neither view
     * is filtered.
     */
    private void handleFilterTitleButtonsVisibility() {
        switch (getCurrentFilterMode()) {
            case ALL_EDITIONS:
            case CATEGORY_SELECTION:
                showFilterIcon();
                break;

            case DOWNLOADED:
            case BOOKMARKS:
                showFilterTitleContainer();
                hideFilterViews();
                break;

            case SEARCH_RESULTS:
                showFilterTitleContainer();
                showFilterIcon();
                showGoBackIcon();
                break;
        }
    }

    private void showFilterIcon() {
        mFilterIcon.setVisibility(View.VISIBLE);
    }

    private void showFilterTitleContainer() {
        mFilterTitleContainer.setVisibility(View.VISIBLE);
    }

    private void showGoBackIcon() {
        mGoBackIcon.setVisibility(View.VISIBLE);
    }

    private boolean isTopicsFragmentVisible() {
        return (mMiddleFragment instanceof TopicsFragment);
    }

    private void hideFilterViews() {
        hideFilterIcon();
        hideGoBackIcon();
    }

    private void hideFilterIcon() {
        mFilterIcon.setVisibility(View.GONE);
    }

    private void hideGoBackIcon() {
        mGoBackIcon.setVisibility(View.GONE);
    }

    /**
     * While a covers fragment is shown, the bar's vertical translation is left as it is; for every
     * other fragment it is reset to 0.
     */
    private void handleFilterTitleContainerPosition() {
        if (!isCoversFragmentVisible()) {
            mFilterTitleContainer.setTranslationY(0);
        }
    }

    /**
     * An empty list, for example a category selection with no categories, falls back to the
     * all-editions title, so the row is never left with no text.
     */
    private void setFilterTitlesOrDefault(final List<String> titles, final String defaultTitle) {
        if (titles.isEmpty()) {
            mFilterTitleTextsRowLayout.setTextInARow(defaultTitle);

        } else {
            mFilterTitleTextsRowLayout.setTextsInARow(titles);
        }
    }

    private void handleSetFilterTitleOfCurrentCategorySelectionAsync() {
        AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
            @Override
            public void onTaskFinished(CategorySelection categorySelection) {
                handleSetFilterTitle(categorySelection);
            }
        });
    }

    /**
     * Shows the name of each category in the selection, in list order, as separate texts in one
     * row.
     */
    private void handleSetFilterTitle(final CategorySelection categorySelection) {
        final List<Category> categories = categorySelection.mCategories;
        final List<String> categoryNames = new ArrayList<String>();

        for (final Category category : categories) {
            categoryNames.add(category.mName);
        }

        handleSetFilterTitles(categoryNames);
    }

    /**
     * Chooses the middle fragment for the current mode. Where the matching fragment is already
     * shown, its content is refreshed in place instead of being replaced, which keeps its state
     * and scroll position.
     */
    private void handleShowMiddleMenuFragment() {
        switch (getCurrentFilterMode()) {
            case ALL_EDITIONS:
                handleShowAllCovers();
                break;

            case DOWNLOADED:
                handleShowDownloadedCovers();
                break;

            case CATEGORY_SELECTION:
                handleShowCoversOfCurrentCategorySelection();
                break;

            case BOOKMARKS:
                showBookmarksFragment();
                break;

            case TOPICS:
                handleShowTopicsOrCoversFragmentAsync();
                break;

            case ARTICLES:
                showArticlesFragment();
                break;

            case SEARCH_RESULTS:
                showSearchResultsFragment();
                break;
        }
    }

    /**
     * TOPICS falls back to all covers when the database holds no topics, for example before the
     * first profile download completes.
     */
    private void handleShowTopicsOrCoversFragmentAsync() {
        AsyncDatabaseHelper.areTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Boolean areTopicsInDatabase) {
                handleShowTopicsOrCoversFragment(areTopicsInDatabase);
            }
        });
    }

    private void handleShowTopicsOrCoversFragment(final boolean areTopicsInDatabase) {
        if (areTopicsInDatabase) {
            handleShowTopicsFragment();

        } else {
            handleShowAllCovers();
        }
    }

    private void handleShowTopicsFragment() {
        if (mMiddleFragment instanceof TopicsFragment) {
            ((TopicsFragment) mMiddleFragment).refresh();

        } else {
            showTopicsFragment();
        }
    }

    /**
     * The fragment's top offset is the header height, or 0 if the header is currently slid out.
     */
    private void showTopicsFragment() {
        final TopicsFragment topicsFragment = TopicsFragment.instantiateWithParams(
                this, mIsKioskHeaderOut ? 0 : getKioskHeaderHeight());

        tryReplaceMiddleFragment(topicsFragment);
    }

    /**
     * Failures while replacing the fragment are logged and swallowed; mMiddleFragment then keeps
     * pointing at the previous fragment.
     */
    private void tryReplaceMiddleFragment(Fragment fragment) {
        try {
            replaceMiddleFragment(fragment);

        } catch (Exception e) {
            Log.w(LOG_TAG, ":: tryReplaceMiddleFragment ::" + e.getMessage());
        }
    }

    /**
     * mMiddleFragment is updated only after the transaction is committed without throwing.
     */
    private void replaceMiddleFragment(Fragment fragment) {
        replaceFragment(R.id.middle_menu_fragment, fragment);
        mMiddleFragment = fragment;
    }

    /**
     * Not added to the back stack, so the system back button cannot return to the replaced
     * fragment; back navigation goes through the filter-mode stack instead.
     */
    private void replaceFragment(int resourceId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(resourceId, fragment).commit();
    }

    /**
     * Returns 0 before the header has been laid out.
     */
    private int getKioskHeaderHeight() {
        return findViewById(R.id.kiosk_header_container).getHeight();
    }

    private void handleShowAllCovers() {
        if (isCoversFragmentVisible()) {
            ((CoversFragment) mMiddleFragment).showAllCovers(getCurrentFilterMode());

        } else {
            showCoversFragment();
        }
    }

    /**
     * The covers fragment is created with the name of the current mode as an argument, so one
     * method serves all, downloaded and category-selection covers.
     */
    private void showCoversFragment() {
        tryReplaceMiddleFragment(CoversFragment.instantiateWithArgs(this, getCurrentFilterMode().name()));
    }

    private void handleShowCoversOfCurrentCategorySelection() {
        if (isCoversFragmentVisible()) {
            ((CoversFragment) mMiddleFragment).showCoversOfCurrentCategorySelectionAsync();

        } else {
            showCoversFragment();
        }
    }

    private void handleShowDownloadedCovers() {
        if (isCoversFragmentVisible()) {
            ((CoversFragment) mMiddleFragment).showDownloadedCovers();

        } else {
            showCoversFragment();
        }
    }

    /**
     * Does nothing if a bookmarks fragment is already shown, so repeated taps keep the existing
     * instance.
     */
    private void showBookmarksFragment() {
        if (!isBookmarksFragmentVisible()) {
            final BookmarksFragment bookmarksFragment = BookmarksFragment.instantiateDefault(this);
            tryReplaceMiddleFragment(bookmarksFragment);
        }
    }

    private boolean isBookmarksFragmentVisible() {
        return mMiddleFragment instanceof BookmarksFragment;
    }

    private void tryAddFragmentToMiddleMenuFragment(Fragment fragment) {
        try {
            addFragment(R.id.middle_menu_fragment, fragment);

        } catch (Exception e) {
            Log.w(LOG_TAG, ":: tryAddFragmentToMiddleMenuFragment  ::" + e.getMessage());
        }
    }

    /**
     * The overlay is added on top of the middle fragment and recorded on the fragment back stack
     * under its class name; mMiddleFragment is not changed.
     */
    private void addFragment(int resourceId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(resourceId, fragment).addToBackStack(fragment.getClass().getName()).commit();
    }

    /**
     * When search results are already shown, the caller uses doSearch to re-run the search in
     * place instead.
     */
    private void showSearchResultsFragment() {
        if (!isSearchResultsFragmentVisible()) {
            final SearchResultsFragment searchResultsFragment =
                    SearchResultsFragment.instantiateWithSearchPhrase(this, getCurrentFilterMode().name(), mSearchPhrase);

            tryReplaceMiddleFragment(searchResultsFragment);
        }
    }

    private boolean isSearchResultsFragmentVisible() {
        return mMiddleFragment instanceof SearchResultsFragment;
    }

    /**
     * The phrase comes from the InstanceStateHelper singleton, where onSaveInstanceState stored
     * it, and may be null if nothing was saved.
     */
    private void initSavedInstanceState() {
        mSearchPhrase = InstanceStateHelper.getInstance().getString(STATE_KEY_SEARCH_PHRASE);
    }

    /**
     * Registers this activity as the open listener, so onOpened runs whenever either menu finishes
     * opening.
     */
    private void initSlidingMenu() {
        mSlidingMenu = getSlidingMenu();

        setMenuModeByBranding();

        // The behind offset is the screen width minus the slidingmenu_offset dimension; for
        // example 1080 px minus a 300 px dimension gives 780.
        mSlidingMenu.setBehindOffset(calcSlidingMenuOffset());
        mSlidingMenu.setMenu(R.layout.left_menu_layout);
        mSlidingMenu.setSecondaryMenu(R.layout.right_menu_layout);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
        mSlidingMenu.setShadowWidth(15);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setOnOpenedListener(this);
    }

    /**
     * Without filter_menu_enabled only the right-hand menu can be opened; applyBrandingSettings
     * hides the left menu icon under the same flag.
     */
    private void setMenuModeByBranding() {
        if (Branding.getBoolean("filter_menu_enabled")) {
            mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);

        } else {
            mSlidingMenu.setMode(SlidingMenu.RIGHT);
        }
    }

    private int calcSlidingMenuOffset() {
        final Resources resources = getResources();
        return (int) (resources.getDisplayMetrics().widthPixels - resources.getDimension(R.dimen.slidingmenu_offset));
    }

    private void initLeftMenuFragment() {
        mLeftMenuFragment = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_fragment);
    }

    private void initRightMenuFragment() {
        mRightMenuFragment = (RightMenuFragment) getSupportFragmentManager().findFragmentById(R.id.right_menu_fragment);
    }

    /**
     * The search field shows the restored phrase, a keyboard search action runs the search, and
     * focusing the field ends any edit mode in progress.
     */
    private void initSearchInput() {
        mSearchInputContainer = (RelativeLayout) findViewById(R.id.search_field_container);
        mSearchInputContainer.setVisibility(Branding.getVisibilityForBoolean("search_enabled"));

        mSearchInputIcon = (IconView) findViewById(R.id.kiosk_toolbar_search_icon);
        mSearchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
        mSearchInput.setText(mSearchPhrase);

        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean isHandled = false;

                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchPhrase = mSearchInput.getText().toString();
                    handleSearchPhrase();

                    isHandled = true;
                }

                return isHandled;
            }
        });

        mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                mSearchInputIcon.setSelected(hasFocus);

                if (hasFocus) {
                    disableEditModeInMiddleFragment();
                }
            }
        });

        // Starts without focus so the keyboard does not open, and the focus listener does not end
        // an edit mode, as the screen is created.
        mSearchInput.clearFocus();
    }

    /**
     * Only covers and bookmarks fragments support an edit mode; for other fragments this does
     * nothing.
     */
    private void disableEditModeInMiddleFragment() {
        if (isCoversFragmentVisible()) {
            ((CoversFragment) mMiddleFragment).disableEditMode();

        } else if (mMiddleFragment instanceof BookmarksFragment) {
            ((BookmarksFragment) mMiddleFragment).disableEditMode();
        }
    }

    private boolean isCoversFragmentVisible() {
        return (mMiddleFragment instanceof CoversFragment);
    }

    /**
     * Records the container's height once it has been laid out, as the base height for the header
     * slide animations.
     */
    private void initMainContainerHeight() {

        UiUtils.waitForLayoutPrepared(findViewById(R.id.activity_main_container), new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(final View preparedView) {
                mMainContainerHeight = preparedView.getHeight();
            }
        });
    }

    private void showHelpIfNeeded() {
        // show help automatically, when app is opened first time
        if (!PreferencesHelper.wasAppOpenedBefore()) {
            startActivityForResult(new Intent(this, HelpKioskActivity.class), REQUEST_CODE_SHOW_HELP);
            PreferencesHelper.setAppWasOpenedBefore();
        }
    }

    private void handleOpenReaderFromStackWidgetIfNeeded() {
        final Intent intent = getIntent();
        if (intent != null) {
            handleOpenReaderFromStackWidget(intent);
        }
    }

    /**
     * The widget's edition id defaults to -1, which means no edition was requested and the reader
     * is not launched.
     */
    private void handleOpenReaderFromStackWidget(final Intent intent) {
        final long editionId = intent.getLongExtra("com.zaltafen.client.stackwidget.EXTRA_EDITION_ID", -1);
        if (editionId != -1) {
            ActivityLauncher.launchReaderActivityForResultAsync(this, editionId, REQUEST_CODE_OPEN_READER);
        }
    }

    private void handleShowLockScreenViewIfNeeded() {
        if (isFreeReadingTimeOver()) {
            handleShowLockScreenView();
        }
    }

    /**
     * Free reading is over only when branding enables it and the remaining time in preferences is
     * zero or negative; with the feature disabled the lock screen is not shown this way.
     */
    private boolean isFreeReadingTimeOver() {
        return Branding.getBoolean("free_reading_enabled") && (PreferencesHelper.getFreeReadingMillisLeft() <= 0);
    }

    /**
     * If a location is available, the server is asked whether the device is at a registered place.
     * A successful answer starts the location observer service instead of locking the screen.
     */
    private void handleShowLockScreenView() {
        if (LocationHelper.getInstance().isLocationAvailable()) {
            trySendCheckPlaceAtLocationRequest();

        } else {
            launchLockScreenActivity();
        }
    }

    /**
     * If the API is not initialised, the exception is only logged and neither the place check nor
     * the lock screen happens.
     */
    private void trySendCheckPlaceAtLocationRequest() {
        try {
            sendCheckPlaceAtLocationRequest();

        } catch (final ApiNotInitializedException e) {
            Log.e(LOG_TAG, " :: trySendCheckPlaceAtLocationRequest :: ", e);
        }
    }

    /**
     * A failed request leads straight to the lock screen.
     */
    private void sendCheckPlaceAtLocationRequest() throws ApiNotInitializedException {
        ServerHelper.sendCheckPlaceAtLocationRequest(new RequestListener<Reader>() {

            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                tryHandleConnectedToPlace(responseReader);
            }

            @Override
            public void onResponseFailed(Exception e) {
                launchLockScreenActivity();
            }

        });
    }

    /**
     * A response that cannot be parsed into a place, or a failure to start the service, also leads
     * to the lock screen.
     */
    private void tryHandleConnectedToPlace(Reader responseReader) {
        try {
            ServiceLauncher.startLocationObserverService(this, GsonHelper.parsePlaceFromJson(responseReader));

        } catch (final Exception e) {
            launchLockScreenActivity();
        }
    }

    private void launchLockScreenActivity() {
        ActivityLauncher.launchLockScreenActivity(this);
    }

    /**
     * Matches setMenuModeByBranding: the left menu icon is visible exactly when the left menu can
     * be opened.
     */
    private void applyBrandingSettings() {
        setVisibility(findViewById(R.id.kiosk_toolbar_left_menu_icon), (Branding.getVisibilityForBoolean("filter_menu_enabled")));
    }

    private void setVisibility(final View view, final int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    protected void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    /**
     * The free-reading check runs again when the user comes back to the activity after it was
     * stopped, not only when it is first created.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        handleShowLockScreenViewIfNeeded();
    }

    /**
     * On each resume: register for bus events, hide the keyboard, possibly ask for a review, and
     * refresh the profile or offer account creation.
     */
    @Override
    protected void onResume() {
        super.onResume();

        tryRegisterEventBus();
        dismissKeyboard();
        showReviewDialogIfTimePassed();

        handleRequestProfileUpdate();
    }

    /**
     * Besides hiding the keyboard, focus is moved to the toolbar container so that the search
     * field loses focus.
     */
    private void dismissKeyboard() {
        UiUtils.dismissKeyboard(this, mSearchInput);
        removeSearchInputFocus();
    }

    private void removeSearchInputFocus() {
        findViewById(R.id.kiosk_toolbar_container).requestFocus();
    }

    private void showReviewDialogIfTimePassed() {
        if (PreferencesHelper.getLastReviewAskTime() == 0) {
            PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() + Utils.getReviewIntervalInMilliSec());

        } else if (!PreferencesHelper.isAppReviewed()) {
            if ((PreferencesHelper.getLastReviewAskTime() + Utils.getReviewIntervalInMilliSec()) < System.currentTimeMillis()) {
                showReviewDialog();
                PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis());
            }
        }
    }

    private void showReviewDialog() {
        ActivityLauncher.launchReviewDialog(this);
    }

    /**
     * Without an auth token no profile update is attempted; the user is offered account creation
     * instead.
     */
    private void handleRequestProfileUpdate() {
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
            showRetryDialogIfNotInitialised();

        } else {
            requestProfileUpdateAsyncIfNetwork();
        }
    }

    /**
     * The alert offers retry as the positive button and system settings as the negative one, with
     * false passed as the fifth argument.
     */
    private void showRetryDialogIfNotInitialised() {
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken()) || PreferencesHelper.getApiUrls() == null) {

            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    handleDialogOnClick(which);
                }
            };

            DialogHelper.showAlertDialog(this, R.string.alert_dialog_not_initialised_app_title,
                    R.string.alert_dialog_not_initialised_app_message, R.string.retry, R.string.settings, false, onClickListener);
        }
    }

    /**
     * Retry starts account creation behind a progress dialog; the settings button opens the system
     * settings screen.
     */
    private void handleDialogOnClick(final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AccountHelper.handleCreateAccountRequest(this, createAccountCreationListener());
            ProgressDialogHelper.show(this, false);

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * A successful account creation continues straight to the profile update. A failure shows the
     * not-initialised dialog again, so the user can keep retrying.
     */
    private AccountCreationListener createAccountCreationListener() {
        return new AccountCreationListener() {
            @Override
            public void onAccountCreatedOrUpdated() {
                ProgressDialogHelper.dismiss();
                requestProfileUpdateAsyncIfNetwork();
            }

            @Override
            public void onAccountCreationFailed() {
                ProgressDialogHelper.dismiss();
                showRetryDialogIfNotInitialised();
            }
        };
    }

    /**
     * Without a network connection the update is skipped silently, with no toast.
     */
    private void requestProfileUpdateAsyncIfNetwork() {
        if (NetworkHelper.isNetworkAvailable()) {
            requestProfileUpdateAsync();
        }
    }

    /**
     * The topics count is read before the update and passed to the listener, so that
     * onDatabaseUpdated can tell whether topics appeared or disappeared.
     */
    private void requestProfileUpdateAsync() {
        showProgressDialogIfNeededAsync();
        AsyncDatabaseHelper.getTopicsCount(new AutomaticInvokerTaskListener<Long>() {
            @Override
            public void onTaskFinished(Long topicsCount) {
                new ProfileUpdater(createProfileUpdateListener(topicsCount)).requestUpdate();
            }
        });
    }

    /**
     * The blocking progress dialog is shown only when the database has neither covers nor topics,
     * i.e. when there is nothing to display yet.
     */
    private void showProgressDialogIfNeededAsync() {
        AsyncDatabaseHelper.areCoversOrTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Boolean areCoversOrTopicsInDatabase) {
                if (!areCoversOrTopicsInDatabase) {
                    showProgressDialog();
                }
            }
        });
    }

    /**
     * Every outcome dismisses the progress dialog. Only a database update triggers the follow-up
     * requests and the kiosk rebuild; an unchanged profile just re-renders the middle fragment.
     */
    private UpdateListener<Profile> createProfileUpdateListener(final long topicsCountBeforeUpdate) {
        return new UpdateListener<Profile>() {
            @Override
            public void onJsonParsed(Profile json) {
            }

            // Promotions and places are requested only after the profile is stored. The kiosk is
            // then rebuilt from the new topics count unless stories come first.
            @Override
            public void onDatabaseUpdated(Profile model) {
                dismissProgressDialog();
                initToolbarButtonsVisibility();
                requestPromotionElementsUpdate();
                requestPlacesUpdate();
                setUpKioskAccordingToTopicsCountsIfNeeded(topicsCountBeforeUpdate);
            }

            @Override
            public void onDatabaseUpdateFailed() {
                dismissProgressDialog();
                Toaster.toastLong(R.string.toast_error_profile_persisting_failed);
            }

            @Override
            public void onResponseFailed(String errorMessage) {
                dismissProgressDialog();
                Toaster.toastLong(R.string.toast_error_fetching_profile_failed, errorMessage);
            }

            @Override
            public void onNothingDidChange() {
                dismissProgressDialog();
                handleShowMiddleMenuFragment();
            }
        };
    }

    /**
     * Checks only stories_first, whereas shouldShowStoriesFirst also requires stories_enabled.
     */
    private void setUpKioskAccordingToTopicsCountsIfNeeded(final long topicsCountBeforeUpdate) {
        // do not set up kiosk if stories are first
        if (!Branding.getBoolean("stories_first")) {
            setUpKioskAccordingToTopicsCounts(topicsCountBeforeUpdate);
        }
    }

    private void setUpKioskAccordingToTopicsCounts(final long topicsCountBeforeUpdate) {
        AsyncDatabaseHelper.getTopicsCount(new AutomaticInvokerTaskListener<Long>() {
            @Override
            public void onTaskFinished(Long topicsCount) {
                adaptFilterModeStackAccordingToTopicsCounts(topicsCountBeforeUpdate, topicsCount);
                setUpKiosk();
            }
        });
    }

    /**
     * Moves to topics when the first topics arrive and leaves topics when they are all gone. For
     * example, counts going from 0 to 5 push TOPICS; counts going from 3 to 0 while TOPICS is
     * current pop it. Other changes leave the stack as it is.
     */
    private void adaptFilterModeStackAccordingToTopicsCounts(long topicsCountBeforeUpdate, long topicsCount) {
        if (topicsCountBeforeUpdate == 0 && topicsCount > 0) {
            pushFilterModeToStack(FilterMode.TOPICS);

        } else if (topicsCount == 0 && getCurrentFilterMode() == FilterMode.TOPICS) {
            popFilterModeFromStack();
        }
    }

    private void requestPromotionElementsUpdate() {
        new PromotionElementsUpdater(createPromotionElementsUpdateListener()).requestUpdate();
    }

    /**
     * Only a database update changes the screen: it lets the visible covers or topics fragment
     * refresh its promotion data. Errors are shown as long toasts, and an unchanged response does
     * nothing.
     */
    private UpdateListener<PromotionsContainer> createPromotionElementsUpdateListener() {
        return new UpdateListener<PromotionsContainer>() {
            @Override
            public void onJsonParsed(PromotionsContainer json) {
            }

            @Override
            public void onDatabaseUpdated(PromotionsContainer model) {
                refreshPromotionDataIfNeeded();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                Toaster.toastLong(R.string.toast_error_promotions_persisting_failed);
            }

            @Override
            public void onResponseFailed(String errorMessage) {
                Toaster.toastLong(R.string.toast_error_fetching_promotions_failed, errorMessage);
            }

            @Override
            public void onNothingDidChange() {
            }
        };
    }

    private void refreshPromotionDataIfNeeded() {
        if (isCoversFragmentVisible()) {
            ((CoversFragment) mMiddleFragment).refreshPromotionDataIfNeeded();

        } else if (isTopicsFragmentVisible()) {
            ((TopicsFragment) mMiddleFragment).refreshPromotionDataIfNeeded();
        }
    }

    private void requestPlacesUpdate() {
        // Passes null as the listener, so the activity takes no action on the result of the places
        // update.
        new PlacesUpdater(null).requestUpdate();
    }

    /**
     * Runs after the profile has been stored: rebuilds the filter-dependent views, updates the
     * imprint button in the right menu, and may open the external registration page.
     */
    private void setUpKiosk() {
        initViewDependingOnFilterMode();
        mRightMenuFragment.handleImprintButtonVisibility();
        showExternalLoginWebViewIfNeeded();
    }

    private void showExternalLoginWebViewIfNeeded() {
        if (shouldShowExternalLoginWebView()) {
            Utils.openInternalBrowser(this, Branding.getExternalRegistrationEndpointUrl());
            // The flag stored here makes shouldShowExternalLoginWebView false afterwards, so the
            // page is opened at most once while the helper holds the flag.
            InstanceStateHelper.getInstance().putBoolean(STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW, true);
        }
    }

    /**
     * All three conditions must hold: external registration enabled, user not logged in, and the
     * page not yet opened.
     */
    private boolean shouldShowExternalLoginWebView() {
        return Branding.getBoolean("external_registration_enabled") && !PreferencesHelper.isUserLoggedIn() &&
                !InstanceStateHelper.getInstance().getBoolean(STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW);
    }

    /**
     * Back goes one step back inside the kiosk while the stack has more than one mode or a search
     * is active. With a single mode and no search, the default handling runs.
     */
    @Override
    public void onBackPressed() {
        if ((mFilterModeStack.size() > 1) || (getCurrentFilterMode() == FilterMode.SEARCH_RESULTS)) {
            handleGoBack();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * The news text is shown once. The extra is then removed from getIntent() so that the
     * started-with intent does not show it again.
     */
    private void handlePushNotificationIntent(final Intent intent) {
        final String newsMessage = intent.getStringExtra(INTENT_KEY_PUSH_MESSAGE_NEWS);
        if (!TextUtils.isEmpty(newsMessage)) {
            openNewsDialog(newsMessage);
            getIntent().removeExtra(INTENT_KEY_PUSH_MESSAGE_NEWS);
        }
    }

    private void openNewsDialog(final String newsMessage) {
        DialogHelper.showSingleAlertDialog(this, R.string.push_title, newsMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handlePushNotificationIntent(intent);
    }

    /**
     * The steps run in order: a possible progress dialog after help, purchase results, the switch
     * back from articles, and finally forwarding the result to the current middle fragment.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        showProgressDialogIfNeeded(requestCode);
        tryHandleGooglePurchaseIntent(requestCode, resultCode, intent);

        switchFromArticlesToAllEditionsFragmentIfNeeded(requestCode, resultCode);

        if (mMiddleFragment != null) {
            mMiddleFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Only the return from the first-run help screen shows the dialog, and only when a profile
     * update can actually run, meaning there is a network and an auth token.
     */
    private void showProgressDialogIfNeeded(final int requestCode) {
        if (requestCode == REQUEST_CODE_SHOW_HELP && NetworkHelper.isNetworkAvailable()
                && !TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
            showProgressDialog();
        }
    }

    /**
     * Purchase results are handled only when the billing helper is the Google implementation; an
     * API initialisation error is shown as a toast.
     */
    private void tryHandleGooglePurchaseIntent(final int requestCode, final int resultCode, final Intent intent) {
        try {
            handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);

        } catch (final ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseIntentIfNeeded(final int requestCode, final int resultCode, final Intent intent)
            throws ApiNotInitializedException {
        final InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
            ((GoogleInAppBillingHelper) inAppBillingHelper).handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);
        }
    }

    /**
     * Both codes must match: the request must be the articles slider and the result must ask for
     * the covers view.
     */
    private void switchFromArticlesToAllEditionsFragmentIfNeeded(final int requestCode, final int resultCode) {
        if (requestCode == REQUEST_CODE_SHOW_ARTICLES_SLIDER && resultCode == RESULT_CODE_SWITCH_TO_COVERS) {
            switchFromArticlesToAllEditionsFragment();
        }
    }

    public void onClickGoBack(final View view) {
        handleGoBack();
    }

    /**
     * Steps back one level, then rebuilds the middle fragment, the title bar and the left menu
     * check mark from the resulting mode.
     */
    private void handleGoBack() {
        // A search is left by clearing the phrase without popping, because getCurrentFilterMode
        // then falls back to the stack top; any other view pops one mode.
        popFilterModeOrHandleSearchClosed();
        handleShowMiddleMenuFragment();

        // The bar is hidden first and then shown again by updateFilterTitleContainer only if the
        // new mode has a title.
        hideFilterTitleContainer();
        updateFilterTitleContainer();
        closeCategoriesListViewIfNeeded();
        mLeftMenuFragment.initButtonCheckMarkSelection();
    }

    /**
     * Checks which fragment is shown, not the phrase. Covers with a leftover phrase are therefore
     * popped instead.
     */
    private void popFilterModeOrHandleSearchClosed() {
        if (isSearchResultsFragmentVisible()) {
            handleSearchClosed();

        } else {
            popFilterModeFromStack();
        }
    }

    /**
     * The mode underneath becomes current and is saved. If the pop leaves the stack empty, the
     * saved mode is not changed.
     */
    private void popFilterModeFromStack() {
        mFilterModeStack.pop();
        handlePersistFilterMode();
    }

    private void handlePersistFilterMode() {
        if (!Utils.isCollectionEmpty(mFilterModeStack)) {
            PreferencesHelper.setCurrentFilterMode(mFilterModeStack.peek());
        }
    }

    /**
     * TOPICS has its own layout without the title bar; every other mode rebuilds the title and the
     * back icon.
     */
    private void updateFilterTitleContainer() {
        if (getCurrentFilterMode() == FilterMode.TOPICS) {
            hideFilterTitleContainer();

        } else {
            initFilterTitleText();
            handleGoBackIconVisibility();
        }
    }

    private void hideFilterTitleContainer() {
        mFilterTitleContainer.setVisibility(View.GONE);
    }

    // Clears the search input and the current search phrase
    private void handleSearchClosed() {
        mSearchInput.setText("");
        mSearchInput.clearFocus();

        // An empty phrase ends the SEARCH_RESULTS override in getCurrentFilterMode.
        mSearchPhrase = "";
    }

    /**
     * The back icon is shown only when the entry under the top is TOPICS, i.e. the user arrived
     * from the topics view. For [ALL_EDITIONS, TOPICS, CATEGORY_SELECTION], index size-2 = 1 holds
     * TOPICS, so the icon is shown.
     */
    private void handleGoBackIconVisibility() {
        if ((mFilterModeStack != null) && (mFilterModeStack.size() > 1) && (mFilterModeStack.get(mFilterModeStack.size() - 2) == FilterMode.TOPICS)) {
            showGoBackIcon();

        } else {
            hideGoBackIcon();
        }
    }

    /**
     * The category list in the left menu stays open only while the category selection mode is
     * current.
     */
    private void closeCategoriesListViewIfNeeded() {
        if (getCurrentFilterMode() != FilterMode.CATEGORY_SELECTION) {
            mLeftMenuFragment.closeCategoriesListView();
        }

    }

    public void onClickLeftMenuIcon(final View view) {
        mSlidingMenu.showMenu(true);
        FlurryHelper.logEvent("kiosk_show_filter_navigation");
    }

    /**
     * The toggle switches between articles and all editions, and each direction pushes a new mode,
     * so back returns to the previous view.
     */
    public void onClickToggleArticlesIcon(final View view) {
        if (isArticlesFragmentVisible()) {
            switchFromArticlesToAllEditionsFragment();

        } else {
            switchFromAllEditionsToArticlesFragment();
        }
    }

    /**
     * Apart from the articles slider's result, this is called by the toggle button; the left menu
     * hides its article sections and re-marks the all-editions button.
     */
    private void switchFromArticlesToAllEditionsFragment() {
        mToggleArticlesIcon.setIcon(R.string.icon_articles);

        pushFilterModeToStack(FilterMode.ALL_EDITIONS);
        showCoversFragment();
        handleSetFilterTitle(R.string.button_text_all_editions);
        showFilterTitleContainer();

        mLeftMenuFragment.hideSections();
        mLeftMenuFragment.initButtonCheckMarkSelection();
    }

    /**
     * The left menu shows its article sections, and the title bar is hidden because articles have
     * no title.
     */
    private void switchFromAllEditionsToArticlesFragment() {
        mToggleArticlesIcon.setIcon(R.string.icon_kiosk);

        pushFilterModeToStack(FilterMode.ARTICLES);
        showArticlesFragment();
        hideFilterTitleContainer();

        mLeftMenuFragment.showSections();
    }

    private void showArticlesFragment() {
        if (!isArticlesFragmentVisible()) {
            final ArticlesFragment articlesFragment = ArticlesFragment.instantiateDefault(this);
            tryReplaceMiddleFragment(articlesFragment);
        }
    }

    public void onClickRightMenuIcon(final View view) {
        mSlidingMenu.showSecondaryMenu(true);
        FlurryHelper.logEvent("kiosk_show_user_navigation");
    }

    public void onClickCancelIcon(View view) {
        disableEditModeInMiddleFragment();
    }

    /**
     * Sharing and deleting act only on the covers fragment's selection; the buttons do nothing for
     * other fragments.
     */
    public void onClickSharePdfIcon(View view) {
        if (isCoversFragmentVisible()) {
            ((CoversFragment) mMiddleFragment).shareSelectedCoverPdfs();
        }
    }

    public void onClickDeleteIcon(View view) {
        if (isCoversFragmentVisible()) {
            ((CoversFragment) mMiddleFragment).handleDeleteSelectedCoversAsync();
        }
    }

    public void onClickEditModeSelectionBackground(View view) {
        hideEditModeSelectionLayout();
    }

    /**
     * The reverse of showEditModeSelectionLayout: the buttons slide out at once, and the
     * background fades 200 ms later. The GONE in the end listener removes the layer only after the
     * fade, so touches stop reaching it.
     */
    private void hideEditModeSelectionLayout() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        mPdfShareModeButton.animate().translationX(-screenWidth / 2).setStartDelay(0).setInterpolator(mAccelerationInterpolator);
        mDeletionModeButton.animate().translationX(screenWidth / 2).setStartDelay(0).setInterpolator(mAccelerationInterpolator);

        mEditModeSelectionLayout.animate().alpha(0).setStartDelay(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mEditModeSelectionLayout.setVisibility(View.GONE);
            }
        });
    }

    public void onClickPdfShareModeSelected(View view) {
        showEditMode(EditMode.PDF_SHARING);
        hideEditModeSelectionLayout();
    }

    /**
     * Lets the middle fragment enter the mode and swaps the toolbar: the menu and toggle icons
     * slide out, the cancel icon and the icon for the mode slide in, and the search field fades
     * out and becomes invisible.
     */
    private void showEditMode(final EditMode editMode) {
        enableEditModeInMiddleFragment(editMode);
        animateApplyEditModeIcon(editMode);

        mLeftMenuIcon.animate().translationX(-mLeftMenuIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
        // The toggle icon sits to the right of the left menu icon, so it moves by both widths to
        // clear the left edge.
        mToggleArticlesIcon.animate().translationX(-mToggleArticlesIcon.getWidth() - mLeftMenuIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
        mRightMenuIcon.animate().translationX(mRightMenuIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
        mCancelIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);

        // This end listener stays attached to the search container's animator; hideEditMode
        // replaces it with null so that fading back in does not hide the field again.
        mSearchInputContainer.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mSearchInputContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Bookmarks support only one edit mode, so the requested mode is passed only to the covers
     * fragment.
     */
    private void enableEditModeInMiddleFragment(final EditMode editMode) {
        if (isCoversFragmentVisible()) {
            ((CoversFragment) mMiddleFragment).enableEditMode(editMode);

        } else if (mMiddleFragment instanceof BookmarksFragment) {
            ((BookmarksFragment) mMiddleFragment).enableEditMode();
        }
    }

    /**
     * The icon for the chosen mode slides in; the other stays parked off-screen.
     */
    private void animateApplyEditModeIcon(final EditMode editMode) {
        if (editMode == EditMode.PDF_SHARING) {
            mPdfShareIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);

        } else {
            mDeleteIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);
        }
    }

    public void onClickDeletionModeSelected(View view) {
        showEditMode(EditMode.DELETION);
        hideEditModeSelectionLayout();
    }

    /**
     * Any edit mode is ended before searching, since the search replaces or reloads the middle
     * fragment.
     */
    public void onClickSearchIcon(View view) {
        initSearchPhrase();
        disableEditModeInMiddleFragment();
        handleSearchPhrase();
    }

    private void initSearchPhrase() {
        // Looks up the same search field that mSearchInput holds.
        final EditText searchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
        mSearchPhrase = searchInput.getText().toString();
    }

    /**
     * Accepts phrases of three or more characters; "abc" starts a search, while "ab" or an empty
     * field gives a toast. The keyboard is hidden in both cases.
     */
    private void handleSearchPhrase() {
        if (mSearchPhrase.length() > 2) {
            closeFilterOverlayIfNeeded();
            handleShowSearchResultsFragment();
            // Shows an empty title until onSearchFinished replaces it with the result counts.
            handleSetFilterTitle("");

        } else {
            Toaster.toastLong(R.string.toast_search_phrase_not_valid);
        }

        dismissKeyboard();
    }

    /**
     * The overlay is closed by posting an event instead of removing the fragment directly.
     */
    private void closeFilterOverlayIfNeeded() {
        if (isFilterOverlayFragmentVisible()) {
            EventBusProvider.getInstance().post(new CloseFilterOverlayEvent());
        }
    }

    private boolean isFilterOverlayFragmentVisible() {
        return UiUtils.isFilterOverlayFragmentVisible(getSupportFragmentManager());
    }

    /**
     * If search results are already shown, the existing fragment runs the new phrase; otherwise a
     * new fragment is created with the phrase.
     */
    private void handleShowSearchResultsFragment() {
        if (isSearchResultsFragmentVisible()) {
            doSearch();

        } else {
            showSearchResultsFragment();
        }
    }

    private void doSearch() {
        if (isSearchResultsFragmentVisible()) {
            ((SearchResultsFragment) mMiddleFragment).handleDoSearchInEditionsAsync(mSearchPhrase);
        }
    }

    public void onClickSharing(final View view) {
        ActivityLauncher.launchKioskSharingDialog(this);
        FlurryHelper.logEvent("kiosk_layer_sharing");
    }

    public void onClickImprint(final View view) {
        ActivityLauncher.launchImprintDialog(this);
        FlurryHelper.logEvent("kiosk_layer_terms");
    }

    /**
     * Opens the static HTML content in the internal browser.
     */
    public void onClickStaticHtml(View view) {
        Utils.openInternalBrowserWithHtmlContent(this, getResources().getString(R.string.static_html_content));
    }

    public void onClickRestore(final View view) {
        showRestoreDialogIfNetwork();
        FlurryHelper.logEvent("kiosk_layer_restore");
    }

    /**
     * Without a network a toast is shown and no dialog opens.
     */
    public void showRestoreDialogIfNetwork() {
        if (NetworkHelper.isNetworkAvailable()) {
            showRestoreDialog();

        } else {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void showRestoreDialog() {
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                handleRestoreDialogClick(which);
            }
        };

        DialogHelper.showAlertDialog(this, R.string.alert_dialog_restore_purchases_title, R.string.alert_dialog_restore_purchases_message,
                onClickListener);
    }

    /**
     * Only the positive button starts restoring purchases; any other button just closes the
     * dialog.
     */
    private void handleRestoreDialogClick(final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            InAppBillingHelper.getInstance().handleRestorePurchases();
        }
    }

    public void onClickHelp(final View view) {
        startActivity(new Intent(this, HelpKioskActivity.class));
        FlurryHelper.logEvent("show_help", "kiosk");
    }

    public void onClickSettings(final View view) {
        ActivityLauncher.launchSettingsDialog(this);
        FlurryHelper.logEvent("kiosk_layer_settings");
    }

    public void onClickLogo(final View view) {
        Utils.openExternalBrowser(this, Branding.getString("shop_logo_url"));
    }

    /**
     * The same button logs out a logged-in user, after the user confirms the dialog, and opens the
     * sign-in dialog otherwise.
     */
    public void onClickSigning(final View view) {
        if (PreferencesHelper.isUserLoggedIn()) {
            showLogoutDialog();

        } else {
            ActivityLauncher.launchSigningDialog(this);
            FlurryHelper.logEvent("kiosk_layer_login");
        }
    }

    private void showLogoutDialog() {
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                handleLogoutDialogClick(which);
            }
        };

        // Despite its title resources, this dialog only asks for confirmation; the deletion itself
        // happens in logoutUserFromDevice once the server has answered.
        DialogHelper.showAlertDialog(this, R.string.alert_dialog_deleting_edition_after_logout_title,
                R.string.alert_dialog_deleting_edition_after_logout_message, onClickListener);
    }

    private void handleLogoutDialogClick(final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            trySendLogoutUserRequest();
        }
    }

    private void trySendLogoutUserRequest() {
        try {
            sendLogoutUserRequest();

        } catch (final ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    /**
     * The progress dialog shown here is dismissed when the request fails or when deleting editions
     * after logout finishes.
     */
    private void sendLogoutUserRequest() throws ApiNotInitializedException {
        showProgressDialog();
        final DeviceInformation deviceInformation = new DeviceInformation();
        ServerHelper.sendLogoutUserRequest(deviceInformation.toJsonString(), createUserLogoutRequestListener());
    }

    /**
     * A failed request logs the error, shows it in a toast and closes the progress dialog; the
     * user stays logged in locally.
     */
    private RequestListener<Reader> createUserLogoutRequestListener() {
        return new RequestListener<Reader>() {

            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                tryLogoutUserFromDevice(responseReader);
            }

            @Override
            public void onResponseFailed(Exception e) {
                DebugLogger.e("Logout failed " + e.getMessage(), e);
                Toaster.toastLong(R.string.toast_error_logout_failed, e.getMessage());
                dismissProgressDialog();
            }

        };
    }

    /**
     * A failure while processing the response is logged and shown as a toast.
     */
    private void tryLogoutUserFromDevice(Reader responseReader) {
        try {
            logoutUserFromDevice(responseReader);

        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryLogoutUserFromDevice ::", e);
            Toaster.toastLong(R.string.toast_error_logout_failed, e.getMessage());
        }
    }

    /**
     * Local logout saves the user returned by the server, clears the logged-in flag, updates the
     * login button, and then deletes all downloaded editions and bookmarks in the background.
     */
    private void logoutUserFromDevice(Reader responseReader) throws Exception {
        persistAccountInformation(responseReader);
        PreferencesHelper.setUserIsLoggedIn(false);
        mRightMenuFragment.refreshLoginButtonText();

        new DeletionHelper().deleteAndCancelAllDownloadedEditionsAsync(createEditionsDeletionListener());
        AsyncDatabaseHelper.deleteAllBookmarks(createBookmarksDeletionListener());
    }

    private void persistAccountInformation(Reader responseReader) throws Exception {
        User user = GsonHelper.parseUserFromReader(responseReader);

        tryPersistUser(user);
    }

    /**
     * A failure to save the user is only logged, so the logout continues.
     */
    private void tryPersistUser(User user) {
        try {
            new PersistUserCallable(user).call();

        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistUser ::", e);
        }
    }

    /**
     * Once the editions are deleted, the cached profile ETag is removed so the next profile
     * request is not answered as unchanged; then a fresh profile is requested and the progress
     * dialog is closed.
     */
    private AutomaticInvokerTaskListener<Void> createEditionsDeletionListener() {

        return new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                tryRemoveProfileEtag();
                requestProfileUpdateAsyncIfNetwork();
                dismissProgressDialog();
            }

        };
    }

    /**
     * The ETag is stored under the base server URL; if that URL is not set, the error is only
     * logged.
     */
    private void tryRemoveProfileEtag() {
        try {
            ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());

        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, ":: tryRemoveProfileEtag ::", e);
        }
    }

    private AutomaticInvokerTaskListener<Void> createBookmarksDeletionListener() {
        return new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                refreshBookmarksIfNeeded();
            }
        };
    }

    /**
     * Only a visible bookmarks fragment is reloaded after the bookmarks have been deleted.
     */
    private void refreshBookmarksIfNeeded() {
        if (mMiddleFragment instanceof BookmarksFragment) {
            ((BookmarksFragment) mMiddleFragment).refreshBookmarks();
        }
    }

    public void onClickSubscription(final View view) {
        ActivityLauncher.launchKioskSubscriptionsDialog(this);
        FlurryHelper.logEvent("kiosk_layer_subscriptions");
    }

    public void onClickVoucher(final View view) {
        ActivityLauncher.launchVoucherDialog(this);
        FlurryHelper.logEvent("kiosk_layer_voucher_code");
    }

    public void onClickReview(final View view) {
        showReviewDialog();
    }

    /**
     * Called through the event bus, and only while the activity is registered between onResume and
     * onPause.
     */
    @Subscribe
    public void onClickCoverInfoButton(final CoverInfoEvent event) {
        ActivityLauncher.launchCoverDescriptionDialog(this, event.mDescription);
        FlurryHelper.logEvent("kiosk_show_edition_info");
    }

    /**
     * Pushes TOPICS and closes any search before showing topics, so the topics view is not
     * overridden by the search phrase.
     */
    public void onClickTopicsButton(final View view) {
        pushFilterModeToStack(FilterMode.TOPICS);
        mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
        handleSearchClosed();
        hideFilterTitleContainer();
        handleShowTopicsFragment();
        FlurryHelper.logEvent("kiosk_show_topics");
    }

    public void onClickAllEditionsButton(final View view) {
        pushFilterModeToStack(FilterMode.ALL_EDITIONS);
        mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
        handleSearchClosed();
        handleShowAllCovers();
        handleSetFilterTitle(R.string.button_text_all_editions);
        // The title text is prepared first, but the bar is then hidden for the all-editions view.
        hideFilterTitleContainer();
        FlurryHelper.logEvent("kiosk_show_filter_all_editions");
    }

    /**
     * If downloaded covers are shown, the covers fragment is emptied before any category covers
     * load.
     */
    public void onClickCategorySelectionButton(final View view) {
        clearCoversIfNeeded();
        handleCategorySelectionButtonClick((IconButton) view);
        FlurryHelper.logEvent("kiosk_show_filter_categories");
    }

    private void clearCoversIfNeeded() {
        if (getCurrentFilterMode() == FilterMode.DOWNLOADED && mMiddleFragment instanceof CoversFragment) {
            ((CoversFragment) mMiddleFragment).clearCovers();
        }
    }

    /**
     * A first tap switches to category selection and loads its covers and title. A tap while that
     * mode is already current only opens or closes the category list, without pushing again.
     */
    private void handleCategorySelectionButtonClick(final IconButton iconButton) {
        if (getCurrentFilterMode() != FilterMode.CATEGORY_SELECTION) {
            pushFilterModeToStack(FilterMode.CATEGORY_SELECTION);

            mLeftMenuFragment.onClickCategorySelectionButton(iconButton);
            handleSearchClosed();
            hideFilterTitleContainer();

            showFilterIcon();
            handleShowCoversOfCurrentCategorySelection();
            handleSetFilterTitleOfCurrentCategorySelectionAsync();
            hideGoBackIcon();

        } else {
            mLeftMenuFragment.toggleCategoryListView(iconButton);
        }
    }

    /**
     * Pushes only if the top is not already CATEGORY_SELECTION, so choosing several categories in
     * a row adds one stack entry and one back step.
     */
    private void pushCategorySelectionToFilterModeStackIfNeeded() {
        if (mFilterModeStack.peek() != FilterMode.CATEGORY_SELECTION) {
            pushFilterModeToStack(FilterMode.CATEGORY_SELECTION);
        }
    }

    /**
     * Unlike the all-editions button, the title bar stays visible here, since
     * handleFilterTitleButtonsVisibility shows it for DOWNLOADED.
     */
    public void onClickDownloadedButton(final View view) {
        pushFilterModeToStack(FilterMode.DOWNLOADED);
        mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
        handleSearchClosed();
        handleShowDownloadedCovers();
        handleSetFilterTitle(R.string.button_text_downloaded_editions);
        FlurryHelper.logEvent("kiosk_show_filter_downloaded_editions");
    }

    public void onClickBookmarksButton(final View view) {
        pushFilterModeToStack(FilterMode.BOOKMARKS);
        mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
        handleSearchClosed();
        showBookmarksFragment();
        handleSetFilterTitle(R.string.button_text_bookmarks);
        FlurryHelper.logEvent("kiosk_show_filter_bookmarks");
    }

    /**
     * A category chosen in the menu is applied in the background, and the back-to-topics icon is
     * hidden because the user did not come from a topic.
     */
    @Subscribe
    public void onClickCategory(final CategoryClickEvent event) {
        handleApplyNewCategorySelectionAsync(event.mCategorySelection);
        hideGoBackIcon();
    }

    /**
     * Looks up the stored selection for these categories; if the lookup fails, the selection from
     * the event is used as it is.
     */
    private void handleApplyNewCategorySelectionAsync(final CategorySelection selectedCategorySelection) {
        AsyncDatabaseHelper.getCategorySelection(selectedCategorySelection.mCategories, new AutomaticInvokerTaskListener<CategorySelection>() {
            @Override
            public void onTaskFinished(CategorySelection categorySelection) {
                overtakeFilterParamsFromCurrentCategorySelectionAsync(categorySelection);
            }

            @Override
            public void onTaskFailed(Exception e) {
                overtakeFilterParamsFromCurrentCategorySelectionAsync(selectedCategorySelection);
            }

        });
    }

    /**
     * After the database copies the filter parameters onto the selection, the search is closed,
     * the selection id is saved as current, and the covers, title and left menu are updated.
     */
    private void overtakeFilterParamsFromCurrentCategorySelectionAsync(final CategorySelection selectedCategorySelection) {
        AsyncDatabaseHelper.overtakeFilterParamsFromCurrentCategorySelection(selectedCategorySelection,
                new AutomaticInvokerTaskListener<CategorySelection>() {
                    @Override
                    public void onTaskFinished(CategorySelection categorySelection) {
                        handleSearchClosed();
                        PreferencesHelper.setCurrentCategorySelectionId(categorySelection.getId());
                        applyCategorySelection(categorySelection);
                        mLeftMenuFragment.refreshAsync();
                    }
                });

    }

    /**
     * Ensures CATEGORY_SELECTION is the current mode before showing covers, because
     * getCurrentFilterMode decides which covers and icons appear.
     */
    private void applyCategorySelection(final CategorySelection categorySelection) {
        pushCategorySelectionToFilterModeStackIfNeeded();

        handleShowCoversOfCurrentCategorySelection();
        handleSetFilterTitle(categorySelection);
        handleFilterTitleButtonsVisibility();
    }

    /**
     * The title shows two counts: the number of results and the number of distinct editions they
     * come from.
     */
    @Subscribe
    public void onSearchFinished(final SearchFinishedEvent event) {
        final int amount = getEditionCountFromSearchResults(event.mSearchResults);
        handleSetFilterTitle(getString(R.string.search_results_amount, event.mSearchResults.size(), amount));
    }

    /**
     * Keeps each edition id once, in order of first appearance, compared with equals. Results with
     * edition ids 5, 5 and 9 give 3 results from 2 editions.
     */
    private int getEditionCountFromSearchResults(final List<SearchResult> searchResults) {
        final List<Long> editionIds = new ArrayList<Long>();

        for (final SearchResult searchResult : searchResults) {
            if (!editionIds.contains(searchResult.mEditionId)) {
                editionIds.add(searchResult.mEditionId);
            }
        }

        return editionIds.size();
    }

    /**
     * Releases the billing and download services bound for this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        InAppBillingHelper.getInstance().unbindServices();
        DownloadManager.getInstance().unbindService();

        stopLocationUpdatesIfNeeded();
    }

    /**
     * Location updates are stopped only if GPS is enabled and free reading is disabled.
     */
    private void stopLocationUpdatesIfNeeded() {
        if (Branding.getBoolean("gps_enabled") && !Branding.getBoolean("free_reading_enabled")) {
            LocationHelper.getInstance().stopLocationUpdates();
        }
    }

    /**
     * The phrase is stored in the InstanceStateHelper singleton, where initSavedInstanceState
     * reads it back; nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        final InstanceStateHelper instanceStateHelper = InstanceStateHelper.getInstance();
        instanceStateHelper.putString(STATE_KEY_SEARCH_PHRASE, mSearchPhrase);
    }

    /**
     * Opening either menu ends the edit mode in the middle fragment. The posted event also reaches
     * onEditModeDisabled, which restores the toolbar icons.
     */
    @Override
    public void onOpened() {
        disableEditModeInMiddleFragment();
        EventBusProvider.getInstance().post(new DisableEditModeEvent());
        FlurryHelper.logEvent(mSlidingMenu.isSecondaryMenuShowing() ? "kiosk_show_user_navigation" : "kiosk_show_filter_navigation");
    }

    @Subscribe
    public void onAdapterViewScrolledAtTop(final AdapterViewSrolledAtTopEvent event) {
        animateKioskHeaderInIfNeeded();
    }

    /**
     * The flag is cleared after the animation starts, so that further scroll-to-top events do
     * nothing until the header is out again.
     */
    private void animateKioskHeaderInIfNeeded() {
        if (mIsKioskHeaderOut) {
            animateKioskHeaderIn();
            mIsKioskHeaderOut = false;
        }
    }

    /**
     * Slides the container back down over 250 ms, then restores its recorded height.
     */
    private void animateKioskHeaderIn() {
        final View mainContainer = findViewById(R.id.activity_main_container);
        mainContainer.animate().translationY(0).setDuration(KIOSK_HEADER_ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // If the header was sent out again before this animation ended, the enlarged
                // height is kept.
                if (!mIsKioskHeaderOut) {
                    UiUtils.setViewHeight(mainContainer, mMainContainerHeight);
                }
            }
        });
    }

    @Subscribe
    public void onAdapterViewScrolledToBottom(final AdapterViewSrolledToBottomEvent event) {
        animateKioskHeaderOutIfNeeded();
    }

    /**
     * Requires kiosk_header_movement_enabled; without it, scrolling to the bottom leaves the
     * header in place.
     */
    private void animateKioskHeaderOutIfNeeded() {
        if (!mIsKioskHeaderOut && isKioskHeaderMovementEnabled()) {
            animateKioskHeaderOut();
            mIsKioskHeaderOut = true;
        }
    }

    private Boolean isKioskHeaderMovementEnabled() {
        return Branding.getBoolean("kiosk_header_movement_enabled");
    }

    /**
     * The container grows by the header height and moves up by the same amount, so it still
     * reaches the bottom while the header is covered. With a 1000 px container and a 120 px
     * header, it becomes 1120 px tall at translationY -120, over 500 ms.
     */
    private void animateKioskHeaderOut() {
        final View mainContainer = findViewById(R.id.activity_main_container);
        final int kioskHeaderHeight = getKioskHeaderHeight();

        UiUtils.setViewHeight(mainContainer, mMainContainerHeight + kioskHeaderHeight);
        // Clearing the listener detaches the height-restoring listener set by
        // animateKioskHeaderIn, so it cannot run for this animation.
        mainContainer.animate().translationY(-kioskHeaderHeight).setDuration(500).setListener(null);
    }

    @Subscribe
    public void onOpenCategory(final OpenCategoryEvent event) {
        handleOpenCategory(event.mCategory);
    }

    /**
     * Opens the category list in the left menu, saves it as open, marks the category button, and
     * applies a selection containing just this one category.
     */
    private void handleOpenCategory(final Category category) {
        final IconButton iconButton = (IconButton) findViewById(R.id.left_menu_category_selection_button);

        PreferencesHelper.setIsCategoryListViewOpen(true);
        mLeftMenuFragment.setCheckMark(iconButton);
        mLeftMenuFragment.openCategoriesListViewWithDelayIfNeeded(iconButton);

        handleApplyNewCategorySelectionAsync(CategorySelection.create(category));
    }

    @Subscribe
    public void onTopicClicked(final TopicClickedEvent event) {
        tryHandleOnTopicClicked(event.mTopic);
    }

    /**
     * A topic without a matching category is logged and ignored; nothing is opened.
     */
    private void tryHandleOnTopicClicked(Topic topic) {
        try {
            handleOnTopicClicked(topic);

        } catch (CategoryNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleOnTopicClicked ::", e);
        }
    }

    /**
     * Opens the topic's category like a menu choice, but shows the back icon so the user can
     * return to the topics.
     */
    private void handleOnTopicClicked(final Topic topic) throws CategoryNotFoundException {
        final Category category = topic.getCategory();

        handleOpenCategory(category);
        showGoBackIcon();
        FlurryHelper.logTopicTappedEvent(topic.mId);
    }

    public void onClickShowFilterOverlay(final View view) {
        handleShowFilterOverlay();
        FlurryHelper.logEvent("kiosk_show_filter");
    }

    /**
     * The overlay is offered only over covers or search results, each with its own parameters. The
     * title bar is hidden in every case, even when no overlay is added.
     */
    private void handleShowFilterOverlay() {
        if (isCoversFragmentVisible()) {
            tryAddFragmentToMiddleMenuFragment(FilterOverlayFragment.instantiateForCategories(this));

        } else if (isSearchResultsFragmentVisible()) {
            tryAddFragmentToMiddleMenuFragment(FilterOverlayFragment.instantiateWithSearchPhrase(this, mSearchPhrase));
        }

        hideFilterTitleContainer();
    }

    /**
     * When the overlay closes, the icons for the current mode and the title bar are shown again.
     */
    @Subscribe
    public void onFilterClosed(final FilterClosedEvent event) {
        handleFilterTitleButtonsVisibility();
        showFilterTitleContainer();
    }

    @Subscribe
    public void onFilterResetted(final FilterResettedEvent event) {
        setFilterIconActivated(false);
    }

    private void setFilterIconActivated(final boolean isActivated) {
        mFilterIcon.setActivated(isActivated);
    }

    @Subscribe
    public void onFilterApplied(final FilterAppliedEvent event) {
        setFilterIconActivated(true);
    }

    @Subscribe
    public void onDeactivateFilterIcon(final DeactivateFilterIconEvent event) {
        setFilterIconActivated(false);
    }

    /**
     * With both features enabled the user picks a mode from the selection layer; with one, that
     * mode starts directly; with neither, the long press does nothing.
     */
    @Subscribe
    public void onLongPressedCover(LongPressCoverEvent event) {
        boolean isPdfShareViaEmailEnabled = PreferencesHelper.isPdfShareViaEmailEnabled();
        Boolean isDeletionModeEnabled = Branding.getBoolean("deletion_mode_enabled");

        if (isPdfShareViaEmailEnabled && isDeletionModeEnabled) {
            showEditModeSelectionLayout();

        } else if (isPdfShareViaEmailEnabled) {
            showEditMode(EditMode.PDF_SHARING);

        } else if (isDeletionModeEnabled) {
            showEditMode(EditMode.DELETION);
        }
    }

    /**
     * The layer fades in at once while the buttons slide in after 200 ms; setListener(null)
     * detaches the GONE listener left by hideEditModeSelectionLayout.
     */
    private void showEditModeSelectionLayout() {
        mEditModeSelectionLayout.setVisibility(View.VISIBLE);
        mEditModeSelectionLayout.animate().alpha(1).setStartDelay(0).setListener(null);

        mPdfShareModeButton.animate().translationX(0).setStartDelay(200).setInterpolator(mDecelerationInterpolator);
        mDeletionModeButton.animate().translationX(0).setStartDelay(200).setInterpolator(mDecelerationInterpolator);
    }

    /**
     * Toolbar icons are restored only while covers are shown.
     */
    @Subscribe
    public void onEditModeDisabled(DisableEditModeEvent event) {
        if (isCoversFragmentVisible()) {
            hideEditMode();
        }
    }

    /**
     * Undoes showEditMode: the menu icons slide back, the cancel and action icons slide
     * off-screen, and the search field fades back in.
     */
    private void hideEditMode() {
        mLeftMenuIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);
        mToggleArticlesIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);
        mRightMenuIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);
        mCancelIcon.animate().translationX(-mCancelIcon.getWidth()).setInterpolator(mAccelerationInterpolator);

        mPdfShareIcon.animate().translationX(mPdfShareIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
        mDeleteIcon.animate().translationX(mDeleteIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
        // Action icons are dimmed and disabled on leaving edit mode; an EnableEditButtonsEvent
        // enables them again.
        mPdfShareIcon.setAlpha(0.5f);
        mDeleteIcon.setAlpha(0.5f);
        mPdfShareIcon.setEnabled(false);
        mDeleteIcon.setEnabled(false);

        mSearchInputContainer.setVisibility(View.VISIBLE);
        mSearchInputContainer.animate().alpha(1).setListener(null);
    }

    /**
     * Alpha and enabled state change together: full opacity when enabled, half when disabled.
     */
    @Subscribe
    public void onEnableEditButtons(EnableEditButtonsEvent event) {
        mPdfShareIcon.setAlpha(event.mIsEnabled ? 1 : 0.5f);
        mDeleteIcon.setAlpha(event.mIsEnabled ? 1 : 0.5f);
        mPdfShareIcon.setEnabled(event.mIsEnabled);
        mDeleteIcon.setEnabled(event.mIsEnabled);
    }
}
