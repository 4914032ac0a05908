/*
 * Shows the stored bookmarks in a sticky-header grid and lets the user open or delete them. The
 * list is read from DatabaseHelper when the activity is created, and read again after each
 * deletion and after each return from the reader; every reload also sets whether the empty-state
 * text is shown. A normal tap opens the bookmark's edition at its page through OpenCoverHelper,
 * and if the page cannot be found it falls back to opening the edition at its page count. In edit
 * mode a tap deletes the bookmark, and edit mode ends once none remain. Entering edit mode needs
 * the Branding flag and at least one bookmark.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.BookmarksGridAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseEditableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseEditableGridFragment;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class BookmarksFragment extends BaseEditableGridFragment<Bookmark> {

    private static final String LOG_TAG = BookmarksFragment.class.getSimpleName();

    /**
     * Request code for reader launches; onActivityResult reloads the grid only for this code, so
     * the bookmarks are read again once the reader returns.
     */
    public static final int REQUEST_CODE_OPEN_READER = 1001;

    private BookmarksGridAdapter mGridAdapter;
    private TextView mNoBookmarksText;

    /**
     * Hands the bookmarks layout and the grid view id to the base class.
     */
    public BookmarksFragment() {
        super(R.layout.bookmarks_fragment, R.id.bookmarks_grid);
    }

    /**
     * Builds the fragment through Fragment.instantiate with no arguments, which relies on the
     * public no-argument constructor.
     */
    public static BookmarksFragment instantiateDefault(Context context) {
        return (BookmarksFragment) BookmarksFragment.instantiate(context, BookmarksFragment.class.getName());
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        initNoBookmarksText(rootView);
    }

    private void initNoBookmarksText(View rootView) {
        mNoBookmarksText = (TextView) rootView.findViewById(R.id.bookmarks_fragment_no_bookmarks_text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initBookmarksGridAdapter();
    }

    /**
     * Runs only while the fragment is attached; otherwise mGridAdapter is left unset, and the
     * methods that use it must not run before it is set.
     */
    private void initBookmarksGridAdapter() {
        if (isAdded()) {
            List<Bookmark> bookmarks = DatabaseHelper.getBookmarks();
            mGridAdapter = new BookmarksGridAdapter(mGridView, bookmarks);
            mGridView.setAdapter(mGridAdapter);
            handleNoBookmarksTextVisibility();
        }
    }

    @Override
    protected void initGridView(View rootView) {
        super.initGridView(rootView);
        // Assigns mGridView from this layout's bookmarks grid once the base setup has run.
        mGridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.bookmarks_grid);
    }

    @Override
    public BaseEditableImageAdapter<Bookmark> getGridAdapter() {
        return mGridAdapter;
    }

    @Override
    public void onItemClickInEditMode(View viewClicked, Bookmark bookmark) {
        // Deletion comes first so that the count checked next already leaves out the tapped
        // bookmark; if deletion throws, the error is only logged and the count check still runs.
        tryDeleteBookmark(bookmark);
        checkIfStillBookmarksLeft();
    }

    private void tryDeleteBookmark(Bookmark bookmark) {
        try {
            deleteBookmark(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
        }
    }

    /**
     * Removes the bookmark from the database and then reloads the grid from the database, so the
     * adapter matches what is stored.
     */
    private void deleteBookmark(Bookmark bookmark) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        DatabaseHelper.deleteBookmark(bookmark);
        refreshBookmarks();
    }

    /**
     * Public so the host can force a reload; it needs initBookmarksGridAdapter to have run, since
     * it uses mGridAdapter.
     */
    public void refreshBookmarks() {
        mGridAdapter.refreshBookmarks(DatabaseHelper.getBookmarks());
        handleNoBookmarksTextVisibility();
    }

    /**
     * Leaves edit mode when the last bookmark is gone; for example, deleting the only bookmark
     * gives a count of 0 and ends deletion mode.
     */
    private void checkIfStillBookmarksLeft() {
        if (DatabaseHelper.getBookmarksCount() == 0) {
            disableEditMode();
        }
    }

    @Override
    public void onItemClick(View viewClicked, Bookmark bookmark) {
        tryOpenEdition(bookmark);
    }

    /**
     * A missing cover or edition means the edition cannot be opened, and the user is told it is
     * not published; a missing page instead leads to the payment-page fallback.
     */
    private void tryOpenEdition(Bookmark bookmark) {
        try {
            openEdition(bookmark);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
            toastLong(R.string.toast_edition_not_published);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
            toastLong(R.string.toast_edition_not_published);
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
            tryOpenEditionOnPaymentPage(bookmark);
        }
    }

    @Override
    public void toggleEditMode() {
        // Edit mode is toggled only when the deletion_mode_enabled brand flag is set; otherwise
        // the call does nothing.
        if (Branding.getBoolean("deletion_mode_enabled")) {
            toggleDeleteModeIfNeeded();
        }
    }

    private void toggleDeleteModeIfNeeded() {
        // Loads the full list only to test whether it is empty; with no bookmarks a toast is shown
        // instead of entering edit mode.
        if (DatabaseHelper.getBookmarks().size() > 0) {
            super.toggleEditMode();
        } else {
            toastLong(R.string.toast_no_bookmarks_to_delete);
        }
    }

    /**
     * Looks up the cover by the bookmark's edition id and hands it to OpenCoverHelper, which
     * decides whether the reader is launched; the bookmark's page index reaches the reader through
     * the listener.
     */
    private void openEdition(Bookmark bookmark) throws CoverNotFoundException, PageNotFoundException, EditionNotFoundException {
        Cover cover = DatabaseHelper.getCover(bookmark.getEditionId());
        OpenCoverHelper coverHelper = new OpenCoverHelper(createOpenCoverListener(bookmark.getPageIndex()));
        coverHelper.handleOpenCoverIfNetwork(cover);
    }

    /**
     * Routes helper events to this fragment: the reader opens at the captured page index, while
     * dialogs, settings, errors and the progress indicator use this fragment's own helpers.
     */
    private OpenCoverHelper.Listener createOpenCoverListener(final int pageIndex) {
        return new OpenCoverHelper.Listener() {
            @Override
            public void onLaunchReader(Cover cover) {
                // Launched for a result so that onActivityResult can reload the bookmarks
                // afterwards.
                ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pageIndex, REQUEST_CODE_OPEN_READER);
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener positiveOnClickListener,
                                                        CompoundButton.OnCheckedChangeListener dontShowDialogListener) {
                DialogHelper.showDialogWithCheckBox(mContext, R.string.alert_dialog_should_delete_edition_title,
                        R.string.alert_dialog_should_delete_edition_message, R.string.ok, R.string.go_to_settings,
                        R.string.dont_show_dialog_again, positiveOnClickListener, dontShowDialogListener);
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

    /**
     * Any failure on this fallback path is only logged, so the user sees no toast.
     */
    private void tryOpenEditionOnPaymentPage(Bookmark bookmark) {
        try {
            openEditionOnPaymentPage(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryOpenEditionOnPaymentPage ::", e);
        }
    }

    /**
     * Uses the edition's page count, cast from long to int, as the page to open; for example, a
     * 40-page edition is opened at index 40.
     */
    private void openEditionOnPaymentPage(Bookmark bookmark) throws CoverNotFoundException, EditionNotFoundException {
        long editionId = bookmark.getEditionId();
        Cover cover = DatabaseHelper.getCover(editionId);
        int pagesCount = (int) DatabaseHelper.getPagesCountOfEdition(editionId);
        ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pagesCount, REQUEST_CODE_OPEN_READER);
    }

    /**
     * Shows the empty-state text exactly when the adapter holds no items: a count of 0 gives
     * VISIBLE and a count of 3 gives GONE.
     */
    private void handleNoBookmarksTextVisibility() {
        mNoBookmarksText.setVisibility(mGridAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Because super is not called, the base class's own state saving is skipped as well.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OPEN_READER) {
            refreshBookmarks();
        }
    }

}
