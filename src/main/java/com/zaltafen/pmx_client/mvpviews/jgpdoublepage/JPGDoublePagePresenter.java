/*
 * Drives a two-page spread view from a left and a right page. It registers on the Otto event bus
 * when a view attaches and unregisters when it detaches, and its @Subscribe handlers react to
 * selection, download, re-encryption, thumbnail, network and zoom events. It fills the base-class
 * hooks with pair-aware versions. The disk check needs both files, a download requests both pages,
 * and an image load passes both paths. Events carrying either page's id trigger a reload. Page
 * selection, the edition id and the hotzone size come from the left page only.
 */
package com.zaltafen.pmx_client.mvpviews.jgpdoublepage;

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

public class JPGDoublePagePresenter extends JPGBasePagePresenter<JPGDoublePageView> {

    /**
     * The left page stands for the whole spread wherever one value is needed: the edition id, the
     * selection index and the hotzone size.
     */
    private Page mLeftPage;
    private Page mRightPage;


    public JPGDoublePagePresenter(Page leftPage, Page rightPage) {
        mLeftPage = leftPage;
        mRightPage = rightPage;
    }


    @Override
    public void attachView(JPGDoublePageView view) {
        super.attachView(view);

        // Paired with tryUnregisterEventBus in detachView, so the handlers below are tied to the
        // attach/detach cycle.
        tryRegisterEventBus();
    }


    @Override
    protected long getEditionId() {
        return mLeftPage.getEditionId();
    }


    @Override
    protected void initPlaceholderViews() {
        // Placeholder image setup goes through the same attached-view check that thumbnail events
        // use.
        setPlaceHolderImageIfAllowed();
    }


    private void setPlaceHolderImageIfAllowed() {
        if (isViewAttached()) {
            getView().setPlaceHolderImage(
                    mLeftPage.getThumbnailPath(),
                    mRightPage.getThumbnailPath()
            );
        }
    }


    @Override
    protected boolean hasPageResourceOnDisk() {
        // Both page files must be on disk. If one is missing, the spread counts as not available.
        return mLeftPage.hasResourceOnDisk() && mRightPage.hasResourceOnDisk();
    }


    @Override
    public void addHotzonesContainer(JPGDoublePageView view) {
        // The hotzone area is twice the left page's width by its height, so both pages are taken
        // as the same size. For example, 800x1200 pages give 1600x1200.
        view.addDoublePageHotzonesContainer(mLeftPage.mId, mRightPage.mId, new Dimension(mLeftPage.mWidth * 2, mLeftPage.mHeight));
    }


    @Override
    protected void loadPageViewAsync() {
        if (isViewAttached()) {
            getView().loadPageImageAsyncIfNeeded(
                    mLeftPage.getPageFilePath(),
                    mRightPage.getPageFilePath()
            );
        }
    }


    @Override
    protected void downloadCurrentPageAsync() {
        DownloadManager downloadManager = DownloadManager.getInstance();

        // Two independent requests. Each finished page arrives as its own PageDownloadedEvent, so
        // the image load may be triggered twice.
        downloadManager.handleDownloadSeparatePageAsync(mLeftPage);
        downloadManager.handleDownloadSeparatePageAsync(mRightPage);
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
        // Only the left page's index matches. Selecting the right page's index does not start the
        // delayed load here.
        if (event.mPageIndex == mLeftPage.mIndex) {
            loadPageViewAsyncWithDelay();
        }
    }


    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        // A download of either page reloads the view with both paths. The view's IfNeeded load is
        // left to decide whether anything changes.
        if (shouldInitPageImage(event.getFileId())) {
            loadPageViewAsync();
        }
    }


    private boolean shouldInitPageImage(long pageId) {
        return isViewAttached() && (pageId == mLeftPage.mId || pageId == mRightPage.mId);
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
        // The placeholder is set only once both thumbnails are on disk, since the view takes both
        // paths. An event for the first thumbnail is ignored, and the one for the second sets it.
        return isViewAttached() &&
                (event.getFileId() == mLeftPage.mId || event.getFileId() == mRightPage.mId)
                && mLeftPage.hasThumbnailOnDisk() && mRightPage.hasThumbnailOnDisk();
    }


    @Subscribe
    public void onDownloadCurrentPage(DownloadCurrentPageEvent event) {
        downloadCurrentPageIfAllowed();
    }


    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent event) {
        // A connectivity change makes the base class re-check download state and reinitialise the
        // views to match.
        initViewsDependingOnDownloadStateAsync();
    }


    @Subscribe
    public void onReaderViewZoomOut(ReaderViewZoomOutEvent event) {
        if (isViewAttached()) {
            // Only the attached view is zoomed out. With no view attached, the event has no
            // effect.
            getView().zoomOutReaderView();
        }
    }

}
