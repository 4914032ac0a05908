/*
 * Drives a single-page view from one Page. It registers on the Otto event bus when a view attaches
 * and unregisters on detach. Its @Subscribe handlers react only to events whose page id or index
 * matches this page. The base-class hooks map directly to the page: the disk check, a download
 * request, the image path and the thumbnail path. After a download finishes the image is loaded
 * with a delay, while after re-encryption it loads immediately.
 */
package com.zaltafen.pmx_client.mvpviews.jpgsinglepage;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePagePresenter;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCurrentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageFileReEncryptedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderViewZoomOutEvent;
import com.squareup.otto.Subscribe;

public class JPGSinglePagePresenter extends JPGBasePagePresenter<JPGSinglePageView> {

    private Page mPage;


    public JPGSinglePagePresenter(Page page) {
        mPage = page;
    }


    @Override
    public void attachView(JPGSinglePageView view) {
        super.attachView(view);

        // Paired with tryUnregisterEventBus in detachView.
        tryRegisterEventBus();
    }


    @Override
    protected long getEditionId() {
        return mPage.getEditionId();
    }


    @Override
    protected void initPlaceholderViews() {
        setPlaceHolderImageIfAllowed();
    }


    private void setPlaceHolderImageIfAllowed() {
        if (isViewAttached()) {
            getView().setPlaceHolderImage(mPage.getThumbnailPath());
        }
    }


    @Override
    protected boolean hasPageResourceOnDisk() {
        return mPage.hasResourceOnDisk();
    }


    @Override
    public void addHotzonesContainer(JPGSinglePageView view) {
        // The hotzone area uses the page's own width and height, unscaled.
        view.addSinglePageHotzonesContainer(mPage.mId, new Dimension(mPage.mWidth, mPage.mHeight));
    }


    @Override
    protected void loadPageViewAsync() {
        if (isViewAttached()) {
            getView().loadPageImageAsyncIfNeeded(mPage.getPageFilePath());
        }
    }


    @Override
    protected void downloadCurrentPageAsync() {
        // One request. Its completion comes back through onPageDownloaded.
        DownloadManager.getInstance().handleDownloadSeparatePageAsync(mPage);
    }


    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        tryUnregisterEventBus();
    }


    @Subscribe
    public void onPageSelected(PageSelectedEvent event) {
        loadPageViewAsyncWithDelayIfNeeded(event);
        handleOpenedVideoViewsIfAllowed();
    }


    private void loadPageViewAsyncWithDelayIfNeeded(PageSelectedEvent event) {
        // Only a selection at this page's index starts the delayed load. Other page indexes are
        // ignored.
        if (event.mPageIndex == mPage.mIndex) {
            loadPageViewAsyncWithDelay();
        }
    }


    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        if (shouldInitPageImage(event.getFileId())) {
            // Unlike the double-page presenter, which loads immediately on download, this uses the
            // delayed load.
            loadPageViewAsyncWithDelay();
        }
    }


    private boolean shouldInitPageImage(long pageId) {
        // The check guards against events for other pages and against a detached view.
        return isViewAttached() && pageId == mPage.mId;
    }


    @Subscribe
    public void onPageFileReEncrypted(PageFileReEncryptedEvent event) {
        if (shouldInitPageImage(event.mPageId)) {
            loadPageViewAsync();
        }
    }


    @Subscribe
    public void onPageThumbnailDownloadFinished(PageThumbnailDownloadFinishedEvent event) {
        if (shouldTrySetPlaceholderImage(event)) {
            setPlaceHolderImageIfAllowed();
        }
    }


    private boolean shouldTrySetPlaceholderImage(PageThumbnailDownloadFinishedEvent event) {
        // With a single page there is no second thumbnail to wait for, so any matching event sets
        // the placeholder.
        return isViewAttached() && event.getFileId() == mPage.mId;
    }


    @Subscribe
    public void onDownloadCurrentPage(DownloadCurrentPageEvent event) {
        downloadCurrentPageIfAllowed();
    }


    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent event) {
        // A connectivity change makes the base class reinitialise the views from the current
        // download state.
        initViewsDependingOnDownloadStateAsync();
    }


    @Subscribe
    public void onReaderViewZoomOut(ReaderViewZoomOutEvent event) {
        if (isViewAttached()) {
            // Only acts while a view is attached.
            getView().zoomOutReaderView();
        }
    }

}
