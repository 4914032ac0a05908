/*
 * Drives the reader navigation panel, which lists the pages, bookmarks, image widgets or special
 * interests of one edition, or search results, depending on the selected toolbar type. On attach
 * it restores the selected type, configures the view for that type, starts asynchronous loads of
 * the list items and of the edition, and then applies branding flags that hide toolbar icons.
 * After that, Otto event bus subscriptions drive tab switches, bookmark clicks, page selection,
 * newly parsed editions and pages, and thumbnail refreshes. Two fields are shared across all of
 * these paths: mSelectedAdapterType, which is saved on detach and restored on the next attach, and
 * mEdition, which stays null until the edition is loaded or parsed. Most callbacks first check
 * isViewAttached, because results can arrive after the view is gone.
 */
package com.zaltafen.pmx_client.mvpviews.readernavigation;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenReaderNavigationEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PagesParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationPageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UnregisterEventBusEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * The presenter of the {@code ReaderNavigationView}.
 */
public class ReaderNavigationPresenter extends MvpPmxBasePresenter<ReaderNavigationView> {

    public static final String LOG_TAG = ReaderNavigationPresenter.class.getSimpleName();

    /**
     * Key under which the selected type's enum name is stored in InstanceStateHelper between
     * detach and the next attach.
     */
    public static final String STATE_KEY_ADAPTER_TYPE_NAME = "state_key_selected_adapter_type";

    /**
     * Edition id used for every database query in this class, and used to ignore thumbnail events
     * that belong to other editions.
     */
    private long mEditionId;

    /**
     * Null until loadEditionAsync finishes or an EditionParsedEvent arrives, so every method that
     * reads it either checks for null or runs only after such a check.
     */
    private Edition mEdition;

    /**
     * Starts as PAGE, is overwritten from saved state on attach, and changes on every toolbar
     * click. Most view updates and loads branch on it.
     */
    private ToolbarAdapterType mSelectedAdapterType = ToolbarAdapterType.PAGE;

    public ReaderNavigationPresenter(long editionId) {
        mEditionId = editionId;
    }

    @Override
    public void attachView(ReaderNavigationView view) {
        // super.attachView must run first so that isViewAttached and getView work in the steps
        // below. initSavedInstanceState must run before the view setup because that setup reads
        // mSelectedAdapterType.
        super.attachView(view);
        initSavedInstanceState();
        initViewsNotDependingOnEdition(view);
        // The list load and the edition load run independently. If the pages arrive before the
        // edition, no page is selected at that point, because handleSelectPageIndexIfAllowed
        // requires mEdition.
        loadListItemsAsync();
        loadEditionAsync();
        applyBrandingSettings(view);
    }

    private void initSavedInstanceState() {
        // Falls back to the current value when nothing is stored. The stored string is always
        // written by saveInstanceState using name(), so valueOf maps it back to the same constant.
        String adapterTypeName = InstanceStateHelper.getInstance().getString(
                STATE_KEY_ADAPTER_TYPE_NAME,
                mSelectedAdapterType.name());
        mSelectedAdapterType = ToolbarAdapterType.valueOf(adapterTypeName);
    }

    private void initViewsNotDependingOnEdition(ReaderNavigationView view) {
        view.setListAdapter(mSelectedAdapterType);
        view.setTitle(mSelectedAdapterType);
        view.setSelectedToolbarIcon(mSelectedAdapterType);
        handleSearchInputVisibility(view);
        handleSharingContainerVisiblity(view);
    }

    private void handleSearchInputVisibility(ReaderNavigationView view) {
        // The search input is visible only while SEARCH is selected, and it is hidden for every
        // other type.
        if (mSelectedAdapterType == ToolbarAdapterType.SEARCH) {
            view.showSearchInput();
        } else {
            view.hideSearchInput();
        }
    }

    /**
     * Handles the visibility of the sharing container depending on the selected adapter
     * type.
     * @param view The view which will be updated.
     */
    private void handleSharingContainerVisiblity(ReaderNavigationView view) {
        if (mSelectedAdapterType == ToolbarAdapterType.SHARING) {
            view.showSharingContainer();
        } else {
            view.hideSharingContainer();
        }
    }

    /**
     * Loads the items of the currently selected list.
     */
    private void loadListItemsAsync() {
        // SEARCH has no case here, so it falls through to default. Selecting it loads nothing, and
        // its list is filled only by handleSearchPhrase.
        switch (mSelectedAdapterType) {
            case PAGE:
                showProgressViewIfAllowed();
                loadPagesAsync();
                break;
            case BOOKMARK:
                showProgressViewIfAllowed();
                loadBookmarksAsync();
                break;
            case IMAGE:
                showProgressViewIfAllowed();
                loadImagesAsync();
                break;
            case SHARING:
                showProgressViewIfAllowed();
                loadSpecialInterestsAsync();
                break;
            default:
                break;
        }
    }

    private void showProgressViewIfAllowed() {
        if (isViewAttached()) {
            getView().showProgressView();
        }
    }

    private void loadPagesAsync() {
        AsyncDatabaseHelper.getPagesOfEdition(
                mEditionId,
                new AutomaticInvokerTaskListener<List<Page>>() {
                    @Override
                    public void onTaskFinished(List<Page> pages) {
                        handleShowListItemsIfAllowed(pages);
                    }
                });
    }

    /**
     * Shared by all four database loads. It also reselects the current page, but that step has an
     * effect only while PAGE is selected and the edition is known.
     */
    private <Item> void handleShowListItemsIfAllowed(List<Item> items) {
        if (isViewAttached()) {
            handleShowListItems(getView(), items);
            handleSelectPageIndexIfAllowed();
        }
    }

    /**
     * Handles the show list items operation. Actually this method invokes some other steps like
     * hiding the progress view, or showing an empty "no bookmarks" textview.
     * @param view The view which shows the items.
     * @param items The items to be shown.
     * @param <Item> The type of items to show.
     */
    private <Item> void handleShowListItems(ReaderNavigationView view, List<Item> items) {
        view.showListItems(items);
        handleHideProgressView(view, items);
        handleEmptyTextVisibility(view, items);
    }

    private <Item> void handleHideProgressView(ReaderNavigationView view, List<Item> items) {
        // For PAGE, an empty list leaves the progress view visible, because pages may still arrive
        // through onPagesParsed, which hides it. Every other type always hides it. For example,
        // PAGE with 0 pages keeps the progress view, while BOOKMARK with 0 bookmarks hides it.
        if (mSelectedAdapterType == ToolbarAdapterType.PAGE && !items.isEmpty()
                || mSelectedAdapterType != ToolbarAdapterType.PAGE) {
            view.hideProgressView();
        }
    }

    private <Item> void handleEmptyTextVisibility(ReaderNavigationView view, List<Item> items) {
        // The empty text is chosen per type. It is shown even for PAGE, alongside the progress
        // view that stays visible.
        if (items.isEmpty()) {
            view.showEmptyText(mSelectedAdapterType);
        } else {
            view.hideEmptyText();
        }
    }

    private void handleSelectPageIndexIfAllowed() {
        // The page index comes from the edition's current page, with 0 passed to
        // getCurrentPageIndex. Scrolling follows the selection so the selected page is in view.
        if (isViewAttached() && mEdition != null
                && mSelectedAdapterType == ToolbarAdapterType.PAGE) {
            ReaderNavigationView view = getView();
            handleSelectPageIndex(view, mEdition.getCurrentPageIndex(0));
            view.scrollToSelectedPage();
        }
    }

    private void handleSelectPageIndex(ReaderNavigationView view, int pageIndex) {
        view.handleSelectPageIndex(pageIndex);
    }

    private void loadBookmarksAsync() {
        AsyncDatabaseHelper.getBookmarksOfEdition(
                mEditionId,
                new AutomaticInvokerTaskListener<List<Bookmark>>() {
                    @Override
                    public void onTaskFinished(List<Bookmark> bookmarks) {
                        handleShowListItemsIfAllowed(bookmarks);
                    }
                });
    }

    private void loadImagesAsync() {
        AsyncDatabaseHelper.getImageWidgetsOfEdition(
                mEditionId,
                new AutomaticInvokerTaskListener<List<Widget>>() {
                    @Override
                    public void onTaskFinished(List<Widget> widgets) {
                        handleShowListItemsIfAllowed(widgets);
                    }
                }
        );
    }

    /**
     * Unlike the other three loads, special interests are not scoped by mEditionId.
     */
    private void loadSpecialInterestsAsync() {
        AsyncDatabaseHelper.getSpecialInterests(
                new AutomaticInvokerTaskListener<List<SpecialInterest>>() {
                    @Override
                    public void onTaskFinished(List<SpecialInterest> specialInterests) {
                        handleShowListItemsIfAllowed(specialInterests);
                    }
                });
    }

    private void loadEditionAsync() {
        AsyncDatabaseHelper.getEdition(
                mEditionId,
                new AutomaticInvokerTaskListener<Edition>() {
                    @Override
                    public void onTaskFinished(Edition edition) {
                        initViewsDependingOnEditionIfAllowed(edition);
                    }
                });
    }

    private void initViewsDependingOnEditionIfAllowed(Edition edition) {
        // The edition is stored only while a view is attached. If the result arrives after detach,
        // it is dropped and mEdition keeps its old value.
        if (isViewAttached()) {
            mEdition = edition;
            handlePreviewFooterIfNeeded();
            handleJumpToPaymentIconVisibility();
        }
    }

    /**
     * Adds the footer if the adapter type is {@code ToolbarAdapterType.PAGE} and when the
     * edition is a preview edition, otherwise removes it for that adapter type.
     */
    private void handlePreviewFooterIfNeeded() {
        // For types other than PAGE, this leaves any existing footer untouched, whereas
        // handlePreviewFooterViewVisibility removes it.
        if (mEdition != null && mSelectedAdapterType == ToolbarAdapterType.PAGE) {
            if (mEdition.isPreview()) {
                getView().addPreviewFooter(getPreviewFooterPagesCount());
            } else {
                getView().removePreviewFooter();
            }
        }
    }

    private String getPreviewFooterPagesCount() {
        // The count of pages beyond those present is mNumberOfPages minus getPagesCount. For
        // example, 40 total with 8 present gives "32". This must only be called after mEdition is
        // checked for null.
        return String.valueOf(mEdition.mNumberOfPages - mEdition.getPagesCount());
    }

    private void handleJumpToPaymentIconVisibility() {
        if (mEdition != null && mEdition.isPreview()) {
            getView().showJumpToPaymentIcon();
        } else {
            getView().hideJumpToPaymentIcon();
        }
    }

    private void applyBrandingSettings(ReaderNavigationView view) {
        // Each flag can only hide an icon. A true flag leaves the icon in whatever state the view
        // already has.
        if (!Branding.getBoolean("search_enabled")) {
            view.hideSearchIcon();
        }
        if (!Branding.getBoolean("bookmarks_enabled")) {
            view.hideBookmarkIcon();
        }
        if (!Branding.getBoolean("reader_image_gallery_enabled")) {
            view.hideImageGalleryIcon();
        }
        if (!Branding.getBoolean("help_enabled")) {
            view.hideHelpIcon();
        }
        applyBrandingSettingsForSharing(view);
    }

    private void applyBrandingSettingsForSharing(ReaderNavigationView view) {
        // The Facebook and email flags are consulted only when sharing itself is enabled.
        // Otherwise the whole sharing icon is hidden.
        if (Branding.getBoolean("sharing_enabled")) {
            applyBrandingSettingsForEnabledSharing(view);
        } else {
            view.hideSharingIcon();
        }
    }

    private void applyBrandingSettingsForEnabledSharing(ReaderNavigationView view) {
        if (!Branding.getBoolean("sharing_facebook_enabled")) {
            view.hideShareFacebookButton();
        }
        if (!Branding.getBoolean("sharing_email_enabled")) {
            view.hideShareEmailButton();
        }
    }

    public ToolbarAdapterType getSelectedAdapterType() {
        return mSelectedAdapterType;
    }

    /**
     * Handles the search phrase by starting an asynchronous task with it.
     * @param searchPhrase The search phrase.
     */
    public void handleSearchPhrase(String searchPhrase) {
        // The phrase must be non-null and at least 3 characters long. For example, "ab" shows a
        // toast and "abc" starts a search.
        if (searchPhrase.length() > 2) {
            doSearchAsync(searchPhrase);
        } else {
            toastLong(R.string.toast_search_phrase_not_valid);
        }
    }

    private void doSearchAsync(final String searchPhrase) {
        // mEdition may still be null here if the edition has not loaded yet.
        FlurryHelper.logReaderSearchEvent(mEdition, searchPhrase);
        // As with any AsyncTask, onPreExecute and onPostExecute run on the main thread and
        // doInBackground runs on a worker thread. That is why only the first two touch the view.
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected void onPreExecute() {
                if (isViewAttached()) {
                    ReaderNavigationView view = getView();
                    view.showProgressView();
                    view.hideEmptyText();
                }
            }

            @Override
            protected List<SearchResult> doInBackground(Void... params) {
                // Reads only mEditionId and the final searchPhrase, so the background step never
                // touches the view.
                return new SearchHelper().getSearchResultsOfEdition(mEditionId, searchPhrase);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                if (isViewAttached()) {
                    ReaderNavigationView view = getView();
                    // handleShowListItems applies the PAGE rule for the progress view. The
                    // explicit hide afterwards guarantees the progress view disappears even if the
                    // type was switched to PAGE while the search ran and the results were empty.
                    handleShowListItems(view, searchResults);
                    view.hideProgressView();
                }
            }
        });
    }

    private void toastLong(int messageId) {
        if (isViewAttached()) {
            getView().toastMessageLong(messageId);
        }
    }

    @Override
    public void detachView(boolean retainInstance) {
        // Saves the selected type so the next attachView restores the same tab.
        super.detachView(retainInstance);
        saveInstanceState();
    }

    @Override
    public void tryRegisterEventBus() {
        // Only delegates to the base class.
        super.tryRegisterEventBus();

    }

    @Override
    public void tryUnregisterEventBus() {
        // Only delegates to the base class.
        super.tryUnregisterEventBus();

    }

    private void saveInstanceState() {
        InstanceStateHelper.getInstance().putString(
                STATE_KEY_ADAPTER_TYPE_NAME,
                mSelectedAdapterType.name());
    }

    @Subscribe
    public void onClickToolbarSearch(OnClickToolbarSearchEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.SEARCH);
    }

    /**
     * Toolbar events can arrive while no view is attached. In that case the click is ignored
     * entirely, including the type change.
     */
    private void handleToolbarIconClickedIfAllowed(ToolbarAdapterType type) {
        if (isViewAttached()) {
            handleToolbarIconClicked(type);
        }
    }

    /**
     * Replaces the list content using the given {@code type}: it updates the list adapter, the
     * title and the selected toolbar icon, and adds or removes an optional footer to the list.
     * It also calls {@code loadListItemsAsync()}.
     */
    private void handleToolbarIconClicked(ToolbarAdapterType type) {
        // The field is updated first because every helper below reads it. loadListItemsAsync runs
        // last so its progress view appears after the list adapter has been swapped.
        mSelectedAdapterType = type;
        ReaderNavigationView view = getView();
        view.hideEmptyText();
        view.setListAdapter(mSelectedAdapterType);
        view.setTitle(mSelectedAdapterType);
        view.setSelectedToolbarIcon(mSelectedAdapterType);
        handleSearchInputVisibility(view);
        handleSharingContainerVisiblity(view);
        handlePreviewFooterViewVisibility(view);
        loadListItemsAsync();
    }

    /**
     * Removes the footer for every type except PAGE, and also when the edition is unknown or is
     * not a preview.
     */
    private void handlePreviewFooterViewVisibility(ReaderNavigationView view) {
        if (mEdition != null && mEdition.isPreview()
                && mSelectedAdapterType == ToolbarAdapterType.PAGE) {
            view.addPreviewFooter(getPreviewFooterPagesCount());
        } else {
            view.removePreviewFooter();
        }
    }

    @Subscribe
    public void onClickToolbarPages(OnClickToolbarPagesEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.PAGE);
    }

    @Subscribe
    public void onClickToolbarBookmarks(OnClickToolbarBookmarksEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.BOOKMARK);
    }

    @Subscribe
    public void onClickToolbarImageGallery(OnClickToolbarImageGalleryEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.IMAGE);
    }

    @Subscribe
    public void onClickToolbarSharing(OnClickToolbarSharingEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.SHARING);
    }

    @Subscribe
    public void onClickBookmarkItem(ReaderNavigationBookmarkItemClickEvent event) {
        // toggleBookmark calls getView, so this guard is required.
        if (isViewAttached()) {
            toggleBookmark(event.mBookmark);
        }
    }

    /**
     * Deletes or goes to a bookmark depending on the current delete mode of the {@code view}.
     * @param bookmark The bookmark which will be deleted or where the reader should navigate to.
     */
    private void toggleBookmark(Bookmark bookmark) {
        // The view's delete mode decides the action: in delete mode a click removes the bookmark,
        // and otherwise it navigates to the bookmark's page.
        if (getView().isInDeleteMode()) {
            tryDeleteBookmark(bookmark);
        } else {
            tryGoToPage(bookmark);
        }
    }

    /**
     * Any exception is only logged. The list is not reloaded and no BookmarkDeletedEvent is
     * posted.
     */
    private void tryDeleteBookmark(Bookmark bookmark) {
        try {
            deleteBookmarkAsync(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
        }
    }

    private void deleteBookmarkAsync(Bookmark bookmark) throws PageNotFoundException,
            BookmarkNotFoundException, EditionNotFoundException {
        // When the delete finishes, the current list is reloaded and BookmarkDeletedEvent is
        // posted. This presenter also subscribes to that event, so while BOOKMARK is selected the
        // bookmarks are requested once more through refreshBookmarksIfNeeded.
        AsyncDatabaseHelper.deleteBookmark(
                bookmark,
                new AutomaticInvokerTaskListener<Void>() {
                    @Override
                    public void onTaskFinished(Void aVoid) {
                        loadListItemsAsync();
                        EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
                    }
                });
    }
    private void tryGoToPage(Bookmark bookmark) {
        try {
            // If PageNotFoundException is thrown, nothing further happens and no event is posted.
            goToPage(bookmark);
        } catch (PageNotFoundException e) {
        }
    }

    private void goToPage(Bookmark bookmark) throws PageNotFoundException {
        // Only posts the bookmark's page index. The actual navigation is carried out by whichever
        // subscribers handle ReaderNavigationPageItemClickEvent.
        EventBusProvider.getInstance().post(new ReaderNavigationPageItemClickEvent(
                bookmark.getPageIndex()));
    }

    @Subscribe
    public void onPageSelected(PageSelectedEvent event) {
        if (isViewAttached()) {
            // Keeps the view selection and the edition's current page in step. The edition is
            // updated only if it has already been loaded.
            handleSelectPageIndex(getView(), event.mPageIndex);
            setCurrentPageToEdition(event.mPageIndex);
        }
    }

    private void setCurrentPageToEdition(int pageIndex) {
        if (mEdition != null) {
            mEdition.setCurrentPage(pageIndex);
        }
    }

    @Subscribe
    public void onOpenReaderNavigation(OpenReaderNavigationEvent event) {
        // PAGE scrolls to the selection, and BOOKMARK reloads the list and leaves delete mode.
        // Every other type does nothing when the panel opens.
        if (mSelectedAdapterType == ToolbarAdapterType.PAGE) {
            scrollToSelectedPageIfAllowed();
        } else if (mSelectedAdapterType == ToolbarAdapterType.BOOKMARK) {
            refreshBookmarksIfNeeded();
            setDeleteModeIfAllowed(false);
        }
    }

    private void scrollToSelectedPageIfAllowed() {
        if (isViewAttached()) {
            getView().scrollToSelectedPage();
        }
    }

    private void setDeleteModeIfAllowed(boolean isInDeleteMode) {
        if (isViewAttached()) {
            getView().setDeleteMode(isInDeleteMode);
        }
    }

    @Subscribe
    public void onBookmarkAdded(BookmarkAddedEvent event) {
        refreshBookmarksIfNeeded();
    }

    private void refreshBookmarksIfNeeded() {
        // Refreshes only while the bookmarks list is shown. Otherwise the fresh data is loaded on
        // the next switch to BOOKMARK.
        if (mSelectedAdapterType == ToolbarAdapterType.BOOKMARK) {
            loadBookmarksAsync();
        }
    }

    @Subscribe
    public void onBookmarkDeleted(BookmarkDeletedEvent event) {
        refreshBookmarksIfNeeded();
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        // The current page is copied from the old mEdition onto the new edition before
        // initViewsDependingOnEditionIfAllowed replaces mEdition. Reversing these steps would copy
        // the new edition's page onto itself.
        trySetCurrentPageToEditionIfNeeded(event.mEdition);
        initViewsDependingOnEditionIfAllowed(event.mEdition);
        if (isViewAttached()) {
            // The list is cleared so that the pages delivered afterwards through onPagesParsed,
            // which appends, start from an empty list.
            getView().clearListItems();
        }
    }

    private void trySetCurrentPageToEditionIfNeeded(Edition edition) {
        try {
            setCurrentPageToEditionIfNeeded(edition);
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, " :: trySetCurrentPageToEditionIfNeeded :: ", e);
        }
    }

    private void setCurrentPageToEditionIfNeeded(Edition edition) throws PageNotFoundException {
        // On the first parse, mEdition is still null, so the new edition keeps its own current
        // page.
        if (mEdition != null) {
            edition.setCurrentPage(mEdition.getCurrentPage());
        }
    }

    @Subscribe
    public void onPagesParsed(PagesParsedEvent event) {
        // Parsed pages are appended to the list whatever type is selected, and only while a view
        // is attached.
        handleAddListItemsIfAllowed(event.mPages);
        if (mEdition != null) {
            // The edition takes the page index from getCurrentPageIndex, which prefers the view's
            // selection.
            mEdition.setCurrentPage(getCurrentPageIndex());
        }
    }

    /**
     * Handles the add list items operation. Actually this method invokes some other steps like
     * hiding the progress view and handling the empty text.
     * @param items The items to be added to the current list items.
     * @param <Item> The type of items to add.
     */
    private <Item> void handleAddListItemsIfAllowed(List<Item> items) {
        if (isViewAttached()) {
            handleAddListItems(getView(), items);
        }
    }

    private <Item> void handleAddListItems(ReaderNavigationView view, List<Item> items) {
        view.addListItems(items);
        // The progress view is hidden unconditionally here, unlike in handleHideProgressView,
        // because this path runs only after a parse has delivered a batch.
        view.hideProgressView();
        handleEmptyTextVisibility(view, items);
    }

    /**
     * Resolves the index in priority order: the view's selection if a view is attached, otherwise
     * the edition's current page, otherwise 0.
     */
    private int getCurrentPageIndex() {
        int pageIndex = 0;
        if (isViewAttached()) {
            pageIndex = getView().getSelectedPageIndex();
        } else if (mEdition != null) {
            pageIndex = mEdition.getCurrentPageIndex(0);
        }
        return pageIndex;
    }

    @Subscribe
    public void onPageThumbnailDownloadFinished(PageThumbnailDownloadFinishedEvent event) {
        tryHandleRefreshVisiblePages(event);
    }

    /**
     * Any exception is logged by its message only, without the stack trace, and no refresh
     * happens.
     */
    private void tryHandleRefreshVisiblePages(PageThumbnailDownloadFinishedEvent event) {
        try {
            handleRefreshVisiblePages(event);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleRefreshVisiblePages ::" + e.getMessage());
        }
    }

    private void handleRefreshVisiblePages(PageThumbnailDownloadFinishedEvent event)
            throws EditionNotFoundException, PageNotFoundException {
        // All three conditions must hold: a view is attached, the page list is visible, and the
        // event belongs to this edition. Thumbnails for any other edition are ignored.
        if (isViewAttached() && mSelectedAdapterType == ToolbarAdapterType.PAGE
                && event.getEditionId() == mEditionId) {
            getView().refreshVisiblePages(event.getFileId());
        }
    }

    @Subscribe
    public void onUnregisterEventBus(UnregisterEventBusEvent event) {
        // Lets another component detach this presenter from the bus by posting an event.
        tryUnregisterEventBus();
    }
}
