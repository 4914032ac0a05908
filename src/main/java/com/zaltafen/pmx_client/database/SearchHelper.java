/*
 * Finds text widgets whose content contains a search phrase and turns them into SearchResult
 * objects, either from the local ORMLite database or from a server search whose covers are saved
 * to disk first. Single-edition search returns its list directly. Category-selection search
 * reports only through the event bus, as a SearchFinishedEvent or a SearchFailedEvent. The three
 * fields hold one search's state and are reset only by initSearchHelper, so each public entry
 * point calls it before any query.
 */
package com.zaltafen.pmx_client.database;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.search.SearchFilterParams;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchHelper {

    public static final int MIN_SEARCH_PHRASE_LENGTH = 2;
    private static final String LOG_TAG = SearchHelper.class.getSimpleName();

    /**
     * Used twice: wrapped in % for the SQL LIKE query, and as-is for the case-insensitive check on
     * the plain article text.
     */
    private String mSearchPhrase = "";
    /**
     * Candidate widgets from the database; a widget's index in this list becomes its result id, so
     * the list must stay unchanged while results are built.
     */
    private List<Widget> mTextWidgets = new ArrayList<>();
    private List<SearchResult> mSearchResults = new ArrayList<>();

    /**
     * Runs synchronously on the calling thread; a database error is logged and yields an empty
     * list rather than an exception.
     */
    public List<SearchResult> getSearchResultsOfEdition(long editionId, String searchPhrase) {
        List<SearchResult> searchResults;
        try {
            initSearchHelper(searchPhrase);
            searchResults = querySearchInSingleEdition(editionId);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getSearchResultsOfEdition ::" + e, e);
            searchResults = new ArrayList<>();
        }
        return searchResults;
    }

    private void initSearchHelper(String searchPhrase) {
        mSearchPhrase = searchPhrase;
        mSearchResults.clear();
        mTextWidgets.clear();
    }

    /**
     * A subquery selects the ids of the edition's pages, then text widgets on those pages whose
     * raw stored content matches the LIKE pattern are loaded, ordered by page_id. This replaces
     * mTextWidgets rather than appending to it.
     */
    private List<SearchResult> querySearchInSingleEdition(long editionId) throws SQLException {
        String preparedSearchPhrase = prepareSearchPhrase();
        QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
        QueryBuilder<Widget, Integer> widgetQB = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();

        pagesQB.selectColumns("id");
        pagesQB.where().eq("edition_id", editionId);

        Where<Widget, Integer> widgetWhere = widgetQB.where();
        widgetWhere.and(
                widgetWhere.in("page_id", pagesQB),
                widgetWhere.eq("type", "text"),
                widgetWhere.like("content", preparedSearchPhrase));
        widgetQB.orderBy("page_id", true);

        mTextWidgets = widgetQB.query();

        return parseTextWidgetsToSearchResults();
    }

    /**
     * For example, the phrase "gold" becomes "%gold%", which matches the phrase anywhere in the
     * column.
     */
    private String prepareSearchPhrase() {
        return "%" + mSearchPhrase + "%";
    }

    /**
     * Every widget is tried by index, and a failure only skips that widget, so one broken page or
     * cover does not lose the other matches. Only matching widgets are added, so result ids can
     * have gaps (e.g. 0, 2, 5).
     */
    private List<SearchResult> parseTextWidgetsToSearchResults() {
        int widgetsCount = mTextWidgets.size();
        for (int textWidgetId = 0; textWidgetId < widgetsCount; textWidgetId++) {
            tryAddSearchResult(textWidgetId);
        }
        return Utils.sortById(mSearchResults, true);
    }

    private void tryAddSearchResult(int textWidgetId) {
        try {
            addSearchResult(textWidgetId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddSearchResult ::" + e, e);
        }
    }

    private void addSearchResult(int textWidgetId) throws CoverNotFoundException, EditionNotFoundException, PageNotFoundException {
        Widget widget = mTextWidgets.get(textWidgetId);
        // The LIKE query matched raw markup, so the text is rendered to plain text first. Tabs and
        // newlines are deleted rather than replaced with spaces, so "a\tb" becomes "ab".
        String articleText = Html.fromHtml(widget.mContent).toString().replaceAll("\t", "").replaceAll("\n", "");
        // A second check is needed because a LIKE hit may lie only inside markup, for example a
        // tag attribute. Such a widget is dropped here.
        if (isSearchPhraseContained(articleText)) {
            // A missing page throws PageNotFoundException, which tryAddSearchResult logs before it
            // skips the widget.
            Page page = DatabaseHelper.getPage(widget.getPageId());
            SearchResult searchResult = createSearchResult(textWidgetId, widget);
            searchResult.mArticleText = articleText;
            // The page's position and index come from the Page row, not the widget, so both are
            // read from the database for each match.
            searchResult.mPagePosition = page.mPosition;
            searchResult.mPageId = widget.getPageId();
            searchResult.mPageIndex = page.mIndex;

            mSearchResults.add(searchResult);
        }
    }

    /**
     * Empty or null text never matches. Both sides are lowercased, so "Gold" matches a search for
     * "gOLD".
     */
    private boolean isSearchPhraseContained(String articleText) {
        return !TextUtils.isEmpty(articleText) &&
                articleText.toLowerCase().contains(mSearchPhrase.toLowerCase());
    }

    /**
     * The result id is the widget's list index, while mTextWidgetId is its database id. A missing
     * cover throws CoverNotFoundException and the widget gets no result.
     */
    private SearchResult createSearchResult(int textWidgetId, Widget widget) throws CoverNotFoundException {
        SearchResult searchResult = new SearchResult(textWidgetId, widget.getEditionId());
        searchResult.mSearchPhrase = mSearchPhrase;
        searchResult.mTextWidgetId = widget.mId;
        searchResult.mPageId = widget.getPageId();
        addCoverInfoToSearchResult(widget, searchResult);
        return searchResult;
    }

    private void addCoverInfoToSearchResult(Widget widget, SearchResult searchResult) throws CoverNotFoundException {
        Cover cover = DatabaseHelper.getCover(widget.getEditionId());
        searchResult.mEditionTitle = cover.mTitle;
        searchResult.mEditionPublishedAt = cover.mPublishedAt;
        searchResult.mCoverImageUrl = cover.mImageUrl;
    }

    private void invokeSearchFinished(List<SearchResult> searchResults) {
        EventBusProvider.getInstance().post(new SearchFinishedEvent(searchResults));
    }

    private void invokeSearchFailed() {
        EventBusProvider.getInstance().post(new SearchFailedEvent());
    }

    /**
     * Both branches return before any result exists; callers must listen for SearchFinishedEvent
     * or SearchFailedEvent. The online path is taken only when the network is up and the
     * preference allows it; otherwise the disk search runs.
     */
    public void doSearchInEditionsOfCategorySelection(CategorySelection categorySelection, String searchPhrase) {
        initSearchHelper(searchPhrase);
        if (NetworkHelper.isNetworkAvailable() && PreferencesHelper.isOnlineSearchEnabled()) {
            trySendSearchRequestForCategorySelection(categorySelection);
        } else {
            doSearchInEditionsOfCategorySelectionOnDiskAsync(categorySelection);
        }
    }

    /**
     * An uninitialised API is treated like a failed server response, so the disk search still
     * runs.
     */
    private void trySendSearchRequestForCategorySelection(CategorySelection categorySelection) {
        try {
            sendSearchRequestForCategorySelection(categorySelection);
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: trySendSearchRequestForCategorySelection ::", e);
            handleSearchAtServerForCategorySelectionFailed(categorySelection);
        }
    }

    private void sendSearchRequestForCategorySelection(CategorySelection categorySelection) throws ApiNotInitializedException {
        ServerHelper.sendSearchRequest(
                new SearchFilterParams(mSearchPhrase, categorySelection).toJson(),
                createSearchRequestListener(categorySelection));
    }

    /**
     * The selection is captured so that a failed request can fall back to a disk search over the
     * same editions. The status code is ignored, so any response goes to parsing.
     */
    private RequestListener<Reader> createSearchRequestListener(final CategorySelection categorySelection) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader result, int statusCode) {
                handleSearchResultAsync(result);
            }

            @Override
            public void onResponseFailed(final Exception exception) {
                Log.e(LOG_TAG, ":: onResponseFailed :: search failed with phrase: " + mSearchPhrase, exception);
                handleSearchAtServerForCategorySelectionFailed(categorySelection);
            }
        };
    }

    /**
     * Parsing and persisting run in a background AsyncTask, and the event is posted from
     * onPostExecute on the main thread. A response that cannot be handled produces a finished
     * event with an empty list, not a failed event.
     */
    private void handleSearchResultAsync(final Reader responseReader) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... arg0) {
                return tryGetSearchResultsFromResponse(responseReader);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                super.onPostExecute(searchResults);
                invokeSearchFinished(searchResults);
            }
        });
    }

    private List<SearchResult> tryGetSearchResultsFromResponse(Reader responseReader) {
        List<SearchResult> searchResults;
        try {
            searchResults = getSearchResultsFromResponse(responseReader);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getSearchResultsFromResponseIfPossible ::", e);
            searchResults = new ArrayList<>();
        }
        return searchResults;
    }

    /**
     * Covers are saved before results are built. If saving throws, the whole response yields an
     * empty list even though parsing succeeded.
     */
    private List<SearchResult> getSearchResultsFromResponse(Reader responseReader) throws Exception {
        CoversContainer coversContainer = GsonHelper.parseCoversContainerFromReader(responseReader);
        List<Cover> covers = coversContainer.getCovers();
        persistCovers(covers);
        return getSearchResultsFromCovers(covers);
    }

    private void persistCovers(List<Cover> covers) throws Exception {
        new PersistNextCoversCallable(covers).call();
    }

    private List<SearchResult> getSearchResultsFromCovers(List<Cover> covers) {
        List<SearchResult> searchResults = new ArrayList<>();
        for (Cover cover : covers) {
            searchResults.addAll(getSearchResultsFromCover(cover));
        }
        return searchResults;
    }

    /**
     * Server results are updated in place with their edition and cover data. Ids restart at 0 for
     * each cover, so an id is unique only within one edition. The page index is derived as
     * position minus one, e.g. position 3 gives index 2.
     */
    private List<SearchResult> getSearchResultsFromCover(Cover cover) {
        List<SearchResult> searchResults = new ArrayList<>();
        List<SearchResult> coverSearchResults = cover.getSearchResults();
        for (int searchResultId = 0; searchResultId < coverSearchResults.size(); searchResultId++) {
            SearchResult searchResult = coverSearchResults.get(searchResultId);
            searchResult.mEditionId = cover.mEditionId;
            searchResult.mId = searchResultId;
            searchResult.mSearchPhrase = mSearchPhrase;
            searchResult.mEditionTitle = cover.mTitle;
            searchResult.mEditionPublishedAt = cover.mPublishedAt;
            searchResult.mCoverImageUrl = cover.mImageUrl;
            searchResult.mPageIndex = searchResult.mPagePosition - 1;
            searchResults.add(searchResult);
        }
        return searchResults;
    }

    /**
     * The failed event is posted first, and then the disk search starts. Listeners can therefore
     * get a SearchFailedEvent followed later by a SearchFinishedEvent with local results. The
     * progress dialog is dismissed without waiting for that disk search.
     */
    private void handleSearchAtServerForCategorySelectionFailed(CategorySelection categorySelection) {
        invokeSearchFailed();
        doSearchInEditionsOfCategorySelectionOnDiskAsync(categorySelection);
        ProgressDialogHelper.dismiss();
    }

    /**
     * Keeps the per-page database queries off the main thread; the results are posted the same way
     * as server results.
     */
    private void doSearchInEditionsOfCategorySelectionOnDiskAsync(final CategorySelection categorySelection) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... params) {
                return doSearchInEditionsOfCategorySelectionOnDisk(categorySelection);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                super.onPostExecute(searchResults);
                invokeSearchFinished(searchResults);
            }
        });
    }

    /**
     * Only SQLException is caught here; errors for single widgets are already handled in
     * tryAddSearchResult.
     */
    private List<SearchResult> doSearchInEditionsOfCategorySelectionOnDisk(CategorySelection categorySelection) {
        List<SearchResult> searchResults;
        try {
            searchResults = queryInEditionsOfCategorySelectionOnDisk(categorySelection);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: doSearchInEditionsOfCategorySelectionOnDisk ::", e);
            searchResults = new ArrayList<>();
        }
        return searchResults;
    }

    /**
     * Runs one widget query per page of every cover in the selection, reusing one QueryBuilder and
     * building a new where clause for each page. Matches are appended to mTextWidgets, so indexes
     * run across all editions in cover and page order before the shared parsing step.
     */
    private List<SearchResult> queryInEditionsOfCategorySelectionOnDisk(CategorySelection categorySelection) throws SQLException {
        String preparedQuery = prepareSearchPhrase();
        List<Cover> covers = DatabaseHelper.getCoversOfCategorySelection(categorySelection);
        QueryBuilder<Widget, Integer> widgetQB = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
        for (Cover cover : covers) {
            List<Page> pages = DatabaseHelper.getPagesOfEdition(cover.mEditionId);
            for (Page page : pages) {
                // The clause limits each query to the current page, so no page's widgets are
                // loaded twice.
                Where<Widget, Integer> widgetsWhere = widgetQB.where();
                widgetsWhere.and(
                        widgetsWhere.eq("page_id", page.mId),
                        widgetsWhere.eq("type", "text"),
                        widgetsWhere.eq("type", "text"),
                        widgetsWhere.like("content", preparedQuery));
                mTextWidgets.addAll(widgetQB.query());
            }
        }
        return parseTextWidgetsToSearchResults();
    }
}
