/*
 * Shows search results for a phrase in a sticky-header list and opens the tapped edition. The
 * filter mode name and phrase arrive as arguments. Once the activity exists, the adapter is
 * attached and a search starts: the current category selection is loaded asynchronously and passed
 * with the phrase to SearchHelper. Results and failures return as event-bus events, which arrive
 * only between onResume and onPause. They fill the list and close the progress dialog.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.SearchResultsListAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = SearchResultsFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_FILTER_MODE_NAME = "bundle_key_filter_mode_name";
    private static final String BUNDLE_KEY_SEARCH_PHRASE = "bundle_key_search_phrase";

    private FilterMode mFilterMode;
    private String mSearchPhrase;

    private StickyListHeadersListView mListView;

    private SearchResultsListAdapter mListAdapter;

    private List<SearchResult> mSearchResults;

    /**
     * Fragment.instantiate builds the fragment, and both values are stored as arguments so
     * initArguments can read them in onCreate.
     */
    public static SearchResultsFragment instantiateWithSearchPhrase(Context context, String filterModeName, String searchPhrase) {
        SearchResultsFragment fragment = (SearchResultsFragment) instantiate(context, SearchResultsFragment.class.getName());

        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_KEY_FILTER_MODE_NAME, filterModeName);
        arguments.putString(BUNDLE_KEY_SEARCH_PHRASE, searchPhrase);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    /**
     * FilterMode.valueOf throws if the stored name is null or matches no constant. Without
     * arguments mFilterMode stays null, and doSearchInEditions then takes its non-category branch.
     */
    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String filterModeName = arguments.getString(BUNDLE_KEY_FILTER_MODE_NAME);
            mFilterMode = FilterMode.valueOf(filterModeName);
            mSearchPhrase = arguments.getString(BUNDLE_KEY_SEARCH_PHRASE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_results_fragment, container, false);
        if (view != null) {
            initViews(view);
        }
        return view;
    }

    protected void initViews(View view) {
        initListView(view);
    }

    private void initListView(View view) {
        mListView = (StickyListHeadersListView) view.findViewById(R.id.search_results_list);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Writes nothing into outState; mode and phrase come back from the arguments instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before the search starts, because onSearchFinished writes into
        // it.
        initListAdapter();
        handleDoSearchInEditionsAsync(mSearchPhrase);
    }

    private void initListAdapter() {
        mListAdapter = new SearchResultsListAdapter(mListView, new ArrayList<SearchResult>());
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Stores the phrase even when the search is skipped, so later filter events rerun this phrase.
     */
    public void handleDoSearchInEditionsAsync(String searchPhrase) {
        mSearchPhrase = searchPhrase;
        if (isAllowedToSearch()) {
            doSearchInEditionsAsync();
        }
    }

    /**
     * Needs the fragment attached and a phrase that is neither null nor empty.
     */
    private boolean isAllowedToSearch() {
        return isAdded() && !TextUtils.isEmpty(mSearchPhrase);
    }

    /**
     * Analytics logging happens before the selection loads. The callback reads mFilterMode and
     * mSearchPhrase as they are when it fires.
     */
    private void doSearchInEditionsAsync() {
        FlurryHelper.logKioskSearchEvent(mSearchPhrase);

        AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
            @Override
            public void onTaskFinished(CategorySelection categorySelection) {
                doSearchInEditions(mFilterMode, categorySelection);
            }
        });
    }

    private void doSearchInEditions(FilterMode filterMode, CategorySelection categorySelection) {
        // Only CATEGORY_SELECTION searches within the loaded selection. Every other mode,
        // including null, clears its categories first.
        if (filterMode == FilterMode.CATEGORY_SELECTION) {
            doSearchInEditionsOfCategorySelection(categorySelection);
        } else {
            doSearchInEditionsOfAllCoversCategorySelection(categorySelection);
        }
    }

    /**
     * The dialog opens before the hand-off and is closed by onSearchFinished or onSearchFailed.
     * The offline toast is only a notice, because the search starts either way.
     */
    private void doSearchInEditionsOfCategorySelection(CategorySelection categorySelection) {
        showProgressDialog();
        new SearchHelper().doSearchInEditionsOfCategorySelection(categorySelection, mSearchPhrase);
        showToastIfNoNetwork();
    }

    private void doSearchInEditionsOfAllCoversCategorySelection(CategorySelection categorySelection) {
        // Mutates the selection received from the callback, then follows the same search path.
        categorySelection.clearCategories();
        doSearchInEditionsOfCategorySelection(categorySelection);
    }

    /**
     * The tap is logged even when opening fails, since tryOpenEdition catches the exception.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchResult searchResult = mSearchResults.get(position);
        tryOpenEdition(searchResult);
        FlurryHelper.logKioskTapSearchResultEvent(searchResult);
    }

    /**
     * A missing cover is only logged; nothing opens and the user sees no message.
     */
    private void tryOpenEdition(SearchResult searchResult) {
        try {
            openEdition(searchResult);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::" + e, e);
        }
    }

    private void openEdition(SearchResult searchResult) throws CoverNotFoundException {
        Cover cover = DatabaseHelper.getCover(searchResult.mEditionId);
        OpenCoverHelper openCoverHelper = new OpenCoverHelper(createOpenCoverListener(searchResult));
        openCoverHelper.handleOpenCoverIfNetwork(cover);
    }

    /**
     * searchResult is captured so the reader launch receives it with the cover. The other
     * callbacks map OpenCoverHelper's requests onto this fragment's context, toasts and progress
     * dialog.
     */
    private OpenCoverHelper.Listener createOpenCoverListener(final SearchResult searchResult) {
        return new OpenCoverHelper.Listener() {
            @Override
            public void onLaunchReader(Cover cover) {
                ActivityLauncher.launchArticleActivityBySearch(mContext, cover, searchResult);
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
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener buttonListener, CompoundButton.OnCheckedChangeListener checkMarkListener) {
                DialogHelper.showDialogWithCheckBox(mContext,
                        R.string.alert_dialog_should_delete_edition_title,
                        R.string.alert_dialog_should_delete_edition_message,
                        R.string.ok, R.string.go_to_settings, R.string.dont_show_dialog_again,
                        buttonListener, checkMarkListener);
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
    public void onSearchFinished(SearchFinishedEvent event) {
        // Kept for onItemClick, which indexes it by the clicked position.
        mSearchResults = event.mSearchResults;
        mListAdapter.setSearchResults(mSearchResults);
        mListView.invalidateViews();
        scrollToTop();
        dismissProgressDialog();
    }

    @Subscribe
    public void onSearchFailed(SearchFailedEvent event) {
        toastLong(R.string.toast_search_timeout);
        dismissProgressDialog();
    }

    private void scrollToTop() {
        // An empty result leaves the list position untouched.
        if (mListAdapter.getCount() > 0) {
            mListView.setSelection(0);
        }
    }

    private void showToastIfNoNetwork() {
        if (!NetworkHelper.isNetworkAvailable()) {
            toastLong(R.string.toast_offline_search);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because registration lasts only until onPause, events posted while paused are not
        // delivered here.
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    /**
     * Reruns the search with the stored phrase without the check in isAllowedToSearch. The
     * progress dialog is shown here and again by doSearchInEditionsOfCategorySelection.
     */
    @Subscribe
    public void onFilterApplied(FilterAppliedEvent event) {
        showProgressDialog();
        doSearchInEditionsAsync();
    }

    /**
     * Handled the same way as an applied filter, against the selection as it is loaded now.
     */
    @Subscribe
    public void onFilterResetted(FilterResettedEvent event) {
        showProgressDialog();
        doSearchInEditionsAsync();
    }
}
