/*
 * Builds the left navigation menu. It has filter buttons, one of which carries a checkmark for the
 * current filter mode, an expandable category tree, and a sections list that takes the place of
 * the button menu in ARTICLES mode. onCreateView finds the views and starts async work that
 * decides whether the topics button shows and that loads and updates sections. Category adapters
 * are only filled when refreshAsync runs. mSelectedButton holds the one checked button, and
 * PreferencesHelper keeps the filter mode, the category list's open state and the current section
 * id across recreation. Section and category changes are posted as events on the EventBusProvider
 * bus.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.eyeem.recyclerviewtools.OnItemClickListener;
import com.eyeem.recyclerviewtools.adapter.WrapAdapter;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.CategoryParentChildListAdapter;
import com.zaltafen.pmx_client.adapters.SectionsRecyclerAdapter;
import com.zaltafen.pmx_client.adapters.SimpleDividerItemDecoration;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.NodeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.ParentChildItemClickHandler;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.updaters.SectionsUpdater;
import com.zaltafen.pmx_client.updaters.UpdaterAdapter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.RxHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CategoryClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CurrentSectionChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UpdateSectionsEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.MultipleParentChildListView;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class LeftMenuFragment extends BaseFragment {

    private static final String LOG_TAG = LeftMenuFragment.class.getSimpleName();

    /**
     * Buttons are found with findViewWithTag, so the layout must set these exact tags on them;
     * getButtonByTag falls back to the all-editions button for a tag no view carries.
     */
    private static final String TAG_BOOKMARKS = "tag_bookmarks";
    private static final String TAG_ALL_EDITIONS = "tag_all_editions";
    private static final String TAG_TOPICS = "tag_topics";
    private static final String TAG_DOWNLOADED = "tag_downloaded";
    private static final String TAG_CATEGORY_SELECTION = "tag_category_selection";

    /**
     * Milliseconds: the category list opens or closes 300 ms after a click, and the caret icon
     * rotates over 500 ms.
     */
    private static final int TOGGLE_CATEGORY_LIST_DELAY = 300;
    private static final int CATEGORY_CARET_ANIMATION_DURATION = 500;

    private View mLayout;

    private ScrollView mScrollView;

    private IconButton mAllEditionsButton;
    private IconButton mCategorySelectionButton;

    private MultipleParentChildListView<Category> mCategoryListView;
    private IconButton mSelectedButton;

    private RecyclerView mSectionsRecyclerView;
    private SectionsRecyclerAdapter mSectionsAdapter;

    /**
     * Holds the subscriptions from loadSectionsAsync. onStop unsubscribes it and installs a new
     * one, because an unsubscribed CompositeSubscription immediately unsubscribes anything added
     * to it later.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters. Buttons must be found before the checkmark is set. The sections list must
        // exist before handleLeftMenuContentVisibility shows or hides it, and before the async
        // callbacks, which use mAllEditionsButton and mSectionsAdapter, can land.
        mLayout = inflater.inflate(R.layout.left_menu_fragment, container, false);
        initCategoryListView();
        initAllEditionsButton();
        initCategorySelectionButton();
        handleTopicsButtonVisibilityAsync();
        initButtonCheckMarkSelection();
        initSectionsRecyclerView();
        handleLeftMenuContentVisibility();
        requestSectionsUpdateAsync();
        applyBrandingSettings();
        return mLayout;
    }

    private void initCategoryListView() {
        mScrollView = (ScrollView)mLayout.findViewById(R.id.left_menu_scrollview);
        mCategoryListView = (MultipleParentChildListView<Category>)mLayout.findViewById(R.id.left_menu_category_menu_list_view);
        // The list view is given the enclosing layout and scroll view, which it uses when it
        // expands or collapses inside them.
        mCategoryListView.setOuterLayout((RelativeLayout)mLayout.findViewById(R.id.left_menu_fragment_layout));
        mCategoryListView.setOuterScrollView(mScrollView);
        addListenerToCategoryListView();
    }

    private void addListenerToCategoryListView() {
        // Persists the open state so initCategorySelectionButton and toggleCategoryListView can
        // read it later; the caret points at 90 degrees when open and 0 when closed.
        mCategoryListView.setOnOpenedClosedListener(new MultipleParentChildListView.OnOpenedClosedListener() {
            @Override
            public void onOpened() {
                PreferencesHelper.setIsCategoryListViewOpen(true);
                mCategorySelectionButton.rotateLeftIcon(90, CATEGORY_CARET_ANIMATION_DURATION);
            }

            @Override
            public void onClosed() {
                PreferencesHelper.setIsCategoryListViewOpen(false);
                mCategorySelectionButton.rotateLeftIcon(0, CATEGORY_CARET_ANIMATION_DURATION);
            }
        });
    }

    private void initAllEditionsButton() {
        mAllEditionsButton = (IconButton)mLayout.findViewById(R.id.left_menu_all_editions);
    }

    private void initCategorySelectionButton() {
        mCategorySelectionButton = (IconButton)mLayout.findViewById(R.id.left_menu_category_selection_button);
        // Restores the caret without animation from the stored open state, so a menu rebuilt while
        // the list was open shows it rotated.
        mCategorySelectionButton.setLeftIconRotation(PreferencesHelper.isCategoryListViewOpen() ? 90 : 0);
    }

    private void handleTopicsButtonVisibilityAsync() {
        // Only onTaskFinished is overridden; the visibility change happens whenever the database
        // query reports back.
        AsyncDatabaseHelper.areTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Boolean hasTopics) {
                handleTopicsButtonVisibility(hasTopics);
            }
        });
    }

    private void handleTopicsButtonVisibility(Boolean hasTopics) {
        if (hasTopics) {
            showTopicsButton();
        } else {
            hideTopicsButton();
        }
    }

    private void showTopicsButton() {
        mLayout.findViewById(R.id.left_menu_topics_button).setVisibility(View.VISIBLE);
        // Exactly one of the topics button and the all-editions top divider is visible, so the two
        // never stack a double separator.
        mAllEditionsButton.hideTopDivider();
    }

    private void hideTopicsButton() {
        mLayout.findViewById(R.id.left_menu_topics_button).setVisibility(View.GONE);
        mAllEditionsButton.showTopDivider();
        // If the stored mode is TOPICS but the topics button is now gone, the checkmark moves to
        // all editions so no hidden button carries it; the stored mode itself is not changed here.
        setCheckMarkFromTopicsToAllEditionsButtonIfNeeded();
    }

    private void setCheckMarkFromTopicsToAllEditionsButtonIfNeeded() {
        FilterMode filterMode = getCurrentFilterMode();
        if (filterMode == FilterMode.TOPICS) {
            setCheckMark(mAllEditionsButton);
        }
    }

    /**
     * Branding with stories first overrides the stored mode. For example, with stories_enabled and
     * stories_first both true the result is ARTICLES whatever is stored. If reading the stored
     * mode throws, the fallback is ALL_EDITIONS, or ARTICLES under the same branding.
     */
    private FilterMode getCurrentFilterMode() {
        FilterMode mode;
        try {
            mode = shouldShowStoriesFirst() ? FilterMode.ARTICLES : PreferencesHelper.getCurrentFilterMode();
        } catch (Exception e) {
            mode = shouldShowStoriesFirst() ? FilterMode.ARTICLES : FilterMode.ALL_EDITIONS;
        }
        return mode;
    }

    private boolean shouldShowStoriesFirst() {
        // Both branding flags must be true; stories enabled alone leaves the stored mode in
        // effect.
        return Branding.getBoolean("stories_enabled") && Branding.getBoolean("stories_first");
    }

    /**
     * This Method set check mark on corresponding button depend on current filter mode
     */
    public void initButtonCheckMarkSelection() {
        // ARTICLES shares the all-editions button. A mode with no case here leaves the current
        // checkmark where it is.
        switch (getCurrentFilterMode()) {
            case TOPICS:
                setCheckMark(getButtonByTag(TAG_TOPICS));
                break;
            case ALL_EDITIONS:
            case ARTICLES:
                setCheckMark(getButtonByTag(TAG_ALL_EDITIONS));
                break;
            case CATEGORY_SELECTION:
                setCheckMark(getButtonByTag(TAG_CATEGORY_SELECTION));
                break;
            case DOWNLOADED:
                setCheckMark(getButtonByTag(TAG_DOWNLOADED));
                break;
            case BOOKMARKS:
                setCheckMark(getButtonByTag(TAG_BOOKMARKS));
                break;
        }
    }

    private IconButton getButtonByTag(String tag) {
        // When no view carries the tag, the all-editions button is used instead, so a checkmark is
        // still placed.
        IconButton selectedButton = (IconButton)mLayout.findViewWithTag(tag);
        return selectedButton == null ? (IconButton)mLayout.findViewWithTag(TAG_ALL_EDITIONS) : selectedButton;
    }

    /**
     * This Method set or reset checkmark for corresponding button depend on current selected button
     */
    public void setCheckMark(IconButton iconButton) {
        // The first call only sets the checkmark. Later calls clear the old button's right icon
        // and then mark the new one, so just one button is checked. A null button, or a fragment
        // not attached, changes nothing; getString needs the attached context. Passing the button
        // already selected clears it and sets it again, leaving it checked.
        if (mSelectedButton == null && iconButton != null && isAdded()) {
            mSelectedButton = iconButton;
            mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
        } else if (mSelectedButton != null && iconButton != null && isAdded()) {
            mSelectedButton.setRightIcon("");
            mSelectedButton = iconButton;
            mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
        }
    }

    private void initSectionsRecyclerView() {
        mSectionsRecyclerView = (RecyclerView)mLayout.findViewById(R.id.left_menu_sections_recycler_view);
        mSectionsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mSectionsAdapter = new SectionsRecyclerAdapter();
        // WrapAdapter supplies the item click listener, which SectionsRecyclerAdapter is wrapped
        // to get.
        WrapAdapter wrapAdapter = new WrapAdapter(mSectionsAdapter);
        wrapAdapter.setOnItemClickListener(mSectionsRecyclerView, createOnSectionItemClickListener());
        mSectionsRecyclerView.setAdapter(wrapAdapter);
        mSectionsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(mContext, R.color.kiosk_grid_background));
        loadSectionsAsync();
    }

    private OnItemClickListener createOnSectionItemClickListener() {
        return new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id, RecyclerView.ViewHolder viewHolder) {
                // Stores the tapped section's id and announces it on the bus, then re-binds every
                // row 250 ms later so the rows are redrawn after the new current section id is
                // stored.
                PreferencesHelper.setCurrentSectionId(mSectionsAdapter.getItem(position).mId);
                EventBusProvider.getInstance().post(new CurrentSectionChangedEvent());
                notifySectionsDataChangedDelayed();
            }
        };
    }

    private void notifySectionsDataChangedDelayed() {
        mSectionsRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSectionsAdapter.notifyDataSetChanged();
            }
        }, 250);
    }

    private void loadSectionsAsync() {
        // Sections are read off the caller's thread using RxHelper's schedulers. Success replaces
        // the adapter items; an error is only logged and the list keeps what it had.
        mCompositeSubscription.add(getSectionsObservable().compose(RxHelper.applySchedulers()).subscribe(new Action1<List<Section>>() {
            @Override
            public void call(List<Section> sections) {
                mSectionsAdapter.setItems(sections);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(LOG_TAG, ":: loadSectionsAsync :: ", throwable);
            }
        }));
    }

    private Observable<List<Section>> getSectionsObservable() {
        return Observable.fromCallable(new Callable<List<Section>>() {
            @Override
            public List<Section> call() throws Exception {
                // The database query runs lazily, once per subscription, not when the Observable
                // is built.
                return DatabaseHelper.getSections();
            }
        });
    }

    private void handleLeftMenuContentVisibility() {
        // Only ARTICLES shows sections, and then the scroll view holding the buttons and category
        // list is hidden; every other mode does the reverse.
        if (getCurrentFilterMode() == FilterMode.ARTICLES) {
            showSections();
        } else {
            hideSections();
        }
    }

    private void requestSectionsUpdateAsync() {
        // After the updater writes new sections, a default section may be chosen, and the list is
        // then reloaded from the database rather than taken from the callback's argument.
        new SectionsUpdater(new UpdaterAdapter<List<Section>>() {
            @Override
            public void onDatabaseUpdated(List<Section> sections) {
                setCurrentSectionIdIfNeeded(sections);
                loadSectionsAsync();
            }
        }).requestUpdate();
    }

    private void setCurrentSectionIdIfNeeded(List<Section> sections) {
        // A default is picked only when no section id is stored and the list is non-empty. For
        // example, with an empty stored id and sections [A, B], A becomes current and a
        // CurrentSectionChangedEvent is posted.
        if (TextUtils.isEmpty(PreferencesHelper.getCurrentSectionId()) && !sections.isEmpty()) {
            PreferencesHelper.setCurrentSectionId(sections.get(0).mId);
            EventBusProvider.getInstance().post(new CurrentSectionChangedEvent());
        }
    }

    private void applyBrandingSettings() {
        // The bookmarks button's visibility comes straight from the bookmarks_enabled branding
        // flag.
        mLayout.findViewById(R.id.left_menu_bookmarks_button).setVisibility(Branding.getVisibilityForBoolean("bookmarks_enabled"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens in onResume and unregistration in onPause, so onSectionsUpdated is
        // only delivered while the fragment is resumed.
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state
    }

    public void handleClickOnIconButton(IconButton iconButton) {
        // A filter button click moves the checkmark, and if the category list is stored as open it
        // closes after the usual delay.
        setCheckMark(iconButton);
        if (PreferencesHelper.isCategoryListViewOpen()) {
            closeCategoriesListViewWithDelayIfNeeded();
        }
    }

    private void closeCategoriesListViewWithDelayIfNeeded() {
        // With no adapters there is nothing to collapse, so the close and the caret rotation are
        // skipped.
        if (!mCategoryListView.isEmpty()) {
            closeCategoriesListViewWithDelay();
        }
    }

    private void closeCategoriesListViewWithDelay() {
        // The Handler is bound to the calling thread's looper, so this call must come from a
        // thread with a looper, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeCategoriesListView();
            }
        }, TOGGLE_CATEGORY_LIST_DELAY);
    }

    public void closeCategoriesListView() {
        // Closing directly also resets the caret, so callers need not rotate it themselves.
        mCategoryListView.close();
        mCategorySelectionButton.rotateLeftIcon(0, CATEGORY_CARET_ANIMATION_DURATION);
    }

    public void onClickCategorySelectionButton(IconButton iconButton) {
        // The category button checks itself and also opens or closes the list, unlike the other
        // buttons, which only close it.
        setCheckMark(iconButton);
        toggleCategoryListView(iconButton);
    }

    public void toggleCategoryListView(IconButton iconButton) {
        // The open state comes from preferences, which the OnOpenedClosedListener keeps in step
        // with the list.
        if (PreferencesHelper.isCategoryListViewOpen()) {
            closeCategoriesListViewWithDelayIfNeeded();
        } else {
            openCategoriesListViewWithDelayIfNeeded(iconButton);
        }
    }

    public void openCategoriesListViewWithDelayIfNeeded(final IconButton iconButton) {
        if (!mCategoryListView.isEmpty()) {
            openWithDelay(iconButton);
        }
    }

    /**
     * After 300 ms the list opens and the given button's caret turns to 90 degrees.
     */
    public void openWithDelay(final IconButton iconButton) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCategoryListView.open();
                iconButton.rotateLeftIcon(90, CATEGORY_CARET_ANIMATION_DURATION);
            }
        }, TOGGLE_CATEGORY_LIST_DELAY);
    }

    public void refreshAsync() {
        // Reloads the category tree, with its adapters and its button visibility, and re-checks
        // whether the topics button should show.
        initCategoryListViewAdaptersOfCurrentCategorySelectionAsync();
        handleTopicsButtonVisibilityAsync();
    }

    private void initCategoryListViewAdaptersOfCurrentCategorySelectionAsync() {
        // Two chained queries: the current selection is fetched first and then carried into the
        // callback of the category tree query.
        AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
            @Override
            public void onTaskFinished(CategorySelection categorySelection) {
                initCategoryListViewAdaptersAsync(categorySelection);
            }
        });
    }

    private void initCategoryListViewAdaptersAsync(final CategorySelection categorySelection) {
        // If loading the tree fails, the category button and list are hidden, and the checkmark
        // leaves them if needed.
        AsyncDatabaseHelper.getCategoriesAsTreeNodes(new BaseTask.TaskListener<List<TreeNode<Category>>>() {
            @Override
            public void onTaskFinished(List<TreeNode<Category>> rootNodes) {
                initCategoryListViewAdapters(categorySelection, rootNodes);
                handleCategorySelectionVisibility();
            }

            @Override
            public void onTaskFailed(Exception exception) {
                hideCategorySelection();
            }
        });
    }

    private void initCategoryListViewAdapters(CategorySelection categorySelection, List<TreeNode<Category>> rootNodes) {
        // Clearing first keeps repeated refreshes from stacking duplicate adapters. If the stored
        // state is closed, the rebuilt list collapses once laid out.
        mCategoryListView.clear();
        addAdaptersForRootNodes(categorySelection, rootNodes);
        closeCategoryListViewAfterLayoutPreparedIfNeeded();
    }

    private void addAdaptersForRootNodes(CategorySelection categorySelection, List<TreeNode<Category>> rootNodes) {
        for (TreeNode<Category> rootNode : rootNodes) {
            addAdapterForRootNode(categorySelection, rootNode);
        }
    }

    private void addAdapterForRootNode(CategorySelection categorySelection, TreeNode<Category> rootNode) {
        // Each root node gets its own adapter, which starts at the node chosen by getSelectedNode.
        TreeNode<Category> selectedNode = getSelectedNode(categorySelection, rootNode);
        mCategoryListView.addAdapter(new CategoryParentChildListAdapter(mContext, R.id.category_menu_item_container_layout, selectedNode),
                                     new ParentChildItemClickHandler.OnItemClickListener<Category>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int clickedPosition, TreeNode<Category> tappedNode) {
                // The tapped node is ignored; the selection is rebuilt from the selected nodes of
                // every adapter.
                invokeOnCategoryClick();
            }
        });
    }

    /**
     * Falls back to the root node when no category of the selection lies under it, or when the
     * lookup throws for any other reason.
     */
    private TreeNode<Category> getSelectedNode(CategorySelection categorySelection, TreeNode<Category> rootNode) {
        TreeNode<Category> selectedNode = rootNode;
        try {
            selectedNode = getSelectedNodeFromDatabase(categorySelection, rootNode);
        } catch (Exception exception) { }
        return selectedNode;
    }

    private TreeNode<Category> getSelectedNodeFromDatabase(CategorySelection categorySelection, TreeNode<Category> rootNode) throws Exception {
        // Categories are tried in selection order and the first one found under this root wins.
        // For example, with selection [X, Y] and a root containing only Y, Y's node is returned;
        // with neither present, NodeNotFoundException reaches getSelectedNode, which keeps the
        // root.
        List<Category> categories = categorySelection.mCategories;
        for (Category category : categories) {
            try {
                return rootNode.getNodeById(category.mId);
            } catch (NodeNotFoundException exception) { }
        }
        throw new NodeNotFoundException();
    }

    private void invokeOnCategoryClick() {
        // Builds the selection from the data objects of all selected nodes and posts it as a
        // CategoryClickEvent.
        invokeOnCategoryClick(CategorySelection.create(mCategoryListView.getDataOjectsOfSelectedNodes()));
    }

    private void invokeOnCategoryClick(CategorySelection categorySelection) {
        EventBusProvider.getInstance().post(new CategoryClickEvent(categorySelection));
    }

    private void closeCategoryListViewAfterLayoutPreparedIfNeeded() {
        // When stored as closed, the list collapses only after its layout is ready, since the rows
        // have just been replaced.
        if (!PreferencesHelper.isCategoryListViewOpen()) {
            mCategoryListView.closeAfterLayoutPrepared();
        }
    }

    private void handleCategorySelectionVisibility() {
        // An empty list has no adapters, meaning no root categories loaded, so the category
        // controls are hidden.
        if (mCategoryListView.isEmpty()) {
            hideCategorySelection();
        } else {
            showCategorySelection();
        }
    }

    private void hideCategorySelection() {
        mCategorySelectionButton.setVisibility(View.GONE);
        mCategoryListView.setVisibility(View.GONE);
        // As with topics, a CATEGORY_SELECTION mode whose button is now hidden hands the checkmark
        // to all editions.
        setCheckMarkFromCategoriesToAllEditionsButtonIfNeeded();
    }

    private void setCheckMarkFromCategoriesToAllEditionsButtonIfNeeded() {
        FilterMode filterMode = getCurrentFilterMode();
        if (filterMode == FilterMode.CATEGORY_SELECTION) {
            setCheckMark(mAllEditionsButton);
        }
    }

    private void showCategorySelection() {
        mCategorySelectionButton.setVisibility(View.VISIBLE);
        mCategoryListView.setVisibility(View.VISIBLE);
    }

    public void showSections() {
        mSectionsRecyclerView.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);
    }

    public void hideSections() {
        mSectionsRecyclerView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels section loads still in flight so their callbacks do not touch the adapter. The
        // fresh composite lets later loads, such as those started by onSectionsUpdated, be tracked
        // again.
        if (!mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }
        mCompositeSubscription = new CompositeSubscription();
    }

    @Subscribe
    public void onSectionsUpdated(UpdateSectionsEvent event) {
        requestSectionsUpdateAsync();
    }
}
