/*
 * Scroll listener for a covers grid that fetches the next page of covers when scrolling stops at
 * the end of the grid. onScrollStateChanged loads only if a category selection has been set, the
 * grid is idle, the filter is not DOWNLOADED, the last cover is visible and pages remain. A
 * network check follows, then a NextCoversUpdater runs with a listener built here, and the refresh
 * spinner is shown near the bottom of the screen. After the database is updated, the listener
 * posts a RefreshCoversAdapterEvent on the event bus, and it hides the spinner on every outcome
 * except a parsed response. Until setCategoryAndFilterMode is called, nothing loads.
 */
package com.zaltafen.pmx_client.listener;

import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.updaters.NextCoversUpdater;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshCoversAdapterEvent;

public class CoversGridOnScrollListener extends AdapterViewOnScrollListener {
    /**
     * The last visible position must reach count minus this value; with 20 covers, position 19,
     * the last cover, must be on screen.
     */
    private static final int COVERS_BEFORE_LAST_VISIBLE = 1;

    /**
     * Stays null until setCategoryAndFilterMode is called; its current and total page numbers
     * decide whether another page exists.
     */
    private CategorySelection mCurrentCategorySelection;
    private SwipeRefreshLayout mRefreshLayout;
    private FilterMode mFilterMode;

    public CoversGridOnScrollListener(SwipeRefreshLayout refreshLayout, FilterMode filterMode) {
        mRefreshLayout = refreshLayout;
        mFilterMode = filterMode;
    }

    public void setCategoryAndFilterMode(CategorySelection currentCategorySelection,
                                         FilterMode filterMode) {
        mCurrentCategorySelection = currentCategorySelection;
        mFilterMode = filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        mFilterMode = filterMode;
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        super.onScrollStateChanged(listView, scrollState);

        if (shouldLoadCovers(listView, scrollState)) {
            requestNextCoversIfNeeded();
        }
    }

    private boolean shouldLoadCovers(AbsListView listView, int scrollState) {
        return mCurrentCategorySelection != null
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mFilterMode != FilterMode.DOWNLOADED
                && isAtEndOfGrid(listView);
    }

    private boolean isAtEndOfGrid(AbsListView listView) {
        long coversCount = listView.getCount();
        // Example: with 20 covers and position 19 visible, page 2 of 3 triggers a load, but page 3
        // of 3 does not.
        return listView.getLastVisiblePosition() >= coversCount - COVERS_BEFORE_LAST_VISIBLE
                && mCurrentCategorySelection.mCurrentPageNumber
                < mCurrentCategorySelection.mTotalPages;
    }

    private void requestNextCoversIfNeeded() {
        // Network availability is checked only here, once every scroll condition has already
        // passed.
        if (NetworkHelper.isNetworkAvailable() && mCurrentCategorySelection != null) {
            requestNextCovers();
        }
    }

    private void requestNextCovers() {
        NextCoversUpdater nextCoversUpdater = new NextCoversUpdater(
                mCurrentCategorySelection, createNextCoversUpdateListener());
        nextCoversUpdater.requestUpdate();
        // The spinner stays visible until one of the listener callbacks below dismisses it.
        showProgressBar();
    }

    private UpdateListener<CoversContainer> createNextCoversUpdateListener() {
        return new UpdateListener<CoversContainer>() {
            // The spinner is left showing here, because the database outcome is still to come.
            @Override
            public void onJsonParsed(CoversContainer coversContainer) {
                //Nothing to do.
            }

            @Override
            public void onDatabaseUpdated(CoversContainer coversContainer) {
                // The event is posted before the spinner is hidden, so that subscribers reload the
                // grid with the covers just stored.
                invokeRefreshCoversAdapter();
                dismissProgressBar();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                Toaster.toastShort(R.string.toast_error_new_cover_persisting_failed);
                dismissProgressBar();
            }

            @Override
            public void onResponseFailed(String error) {
                Toaster.toastShort(R.string.toast_error_fetching_new_covers, error);
                dismissProgressBar();
            }

            @Override
            public void onNothingDidChange() {
                //Hide the progress bar, no new covers arrived.
                dismissProgressBar();
            }
        };
    }

    private void invokeRefreshCoversAdapter() {
        EventBusProvider.getInstance().post(new RefreshCoversAdapterEvent());
    }

    private void dismissProgressBar() {
        mRefreshLayout.setRefreshing(false);
    }

    private void showProgressBar() {
        Resources resources = mRefreshLayout.getContext().getResources();
        // Places the spinner's end position at the screen height minus a bottom offset; for
        // example, with a 1920 px screen and a 96 px offset, the target is 1824.
        float bottomOffset = resources.getDimension(
                R.dimen.covers_fragment_progress_indicator_bottom_offset);
        int topOfProgressIndicator = resources.getDisplayMetrics().heightPixels
                - (int) bottomOffset;

        mRefreshLayout.setProgressViewEndTarget(true, topOfProgressIndicator);
        mRefreshLayout.setRefreshing(true);
    }
}
