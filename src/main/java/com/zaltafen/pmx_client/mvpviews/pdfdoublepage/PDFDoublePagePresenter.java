/*
 * Drives a two-page spread from a pair of Page models: placeholders come from both thumbnails,
 * each page is downloaded separately, and the view is asked to add the PDF reader for both files.
 * Otto events keep the view in step while it is attached. Download, re-encryption and thumbnail
 * events for either page id retry the matching step, and a bitmap event for the left file shows
 * the reader and its hotzones. The left page stands for the spread's edition id, size and bitmap
 * matching.
 */
package com.zaltafen.pmx_client.mvpviews.pdfdoublepage;

import android.text.TextUtils;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePagePresenter;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCurrentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PDFBitmapSetEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageFileReEncryptedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderViewZoomOutEvent;
import com.squareup.otto.Subscribe;

public class PDFDoublePagePresenter extends PDFBasePagePresenter<PDFDoublePageView> {

    private Page mLeftPage;
    private Page mRightPage;

    public PDFDoublePagePresenter(Page leftPage, Page rightPage) {
        mLeftPage = leftPage;
        mRightPage = rightPage;
    }

    @Override
    public void attachView(PDFDoublePageView view) {
        // Bus registration follows super.attachView and is paired with the unregister in
        // detachView.
        super.attachView(view);
        tryRegisterEventBus();
    }

    @Override
    protected long getEditionId() {
        return mLeftPage.getEditionId();
    }

    @Override
    protected void initPlaceholderViews() {
        setPlaceHolderImageIfAllowed();
    }

    private void setPlaceHolderImageIfAllowed() {
        if (isViewAttached()) {
            getView().setPlaceHolderImage(mLeftPage.getThumbnailPath(),
                    mRightPage.getThumbnailPath());
        }
    }

    @Override
    protected boolean hasPageResourceOnDisk() {
        // This stays false while only one of the two pages is on disk, so a half-downloaded spread
        // does not count as available.
        return mLeftPage.hasResourceOnDisk()
                && mRightPage.hasResourceOnDisk();
    }

    /**
     * For a left page of 800 by 1200, the container is 1600 by 1200; the right page's own size is
     * never read.
     */
    @Override
    public void addHotzonesContainer(PDFDoublePageView view) {
        // Both pages are laid out side by side, sized after the left page
        view.addDoublePageHotzonesContainer(mLeftPage.mId, mRightPage.mId,
                new Dimension(mLeftPage.mWidth * 2, mLeftPage.mHeight));
    }

    @Override
    protected void loadPageViewAsync() {
        if (isViewAttached()) {
            tryAddPDFReaderViewAsync();
        }
    }

    private void tryAddPDFReaderViewAsync() {
        // Exceptions from the view are swallowed. A later PageDownloadedEvent or
        // PageFileReEncryptedEvent for either page retries while the view reports no reader added.
        try {
            getView().addPDFReaderViewAsync(mLeftPage.getPageFilePath(),
                    mRightPage.getPageFilePath());
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void downloadCurrentPageAsync() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Each page gets its own request, and each one that completes can fire onPageDownloaded
        // with its own id.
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
        handleOpenedVideoViewsIfAllowed();
    }

    @Subscribe
    public void onPDFBitmapSet(PDFBitmapSetEvent event) {
        if (shouldShowPDFReaderView(event.mPDFFilePath)) {
            showPDFReaderViewIfAllowed();
            addHotzonesContainerIfAllowed();
        }
    }

    private boolean shouldShowPDFReaderView(String pPDFFilePath) {
        // Only the left page's path matches, so a bitmap event for the right page's file does not
        // show the reader or add hotzones a second time.
        return TextUtils.equals(mLeftPage.getPageFilePath(), pPDFFilePath);
    }

    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        if (shouldTryAddPDFReaderView(event.getFileId())) {
            tryAddPDFReaderViewAsync();
        }
    }

    private boolean shouldTryAddPDFReaderView(long pPageFileId) {
        // The isPDFReaderViewAdded check means the second page's download or re-encryption event
        // does not add the reader again.
        return isViewAttached()
                && !getView().isPDFReaderViewAdded()
                && (pPageFileId == mLeftPage.mId || pPageFileId == mRightPage.mId);
    }

    @Subscribe
    public void onPageFileReEncrypted(PageFileReEncryptedEvent event) {
        if (shouldTryAddPDFReaderView(event.mPageId)) {
            tryAddPDFReaderViewAsync();
        }
    }

    @Subscribe
    public void onPageThumbnailDownloadFinished(PageThumbnailDownloadFinishedEvent event) {
        if (shouldTrySetPlaceholderImage(event)) {
            setPlaceHolderImageIfAllowed();
        }
    }

    private boolean shouldTrySetPlaceholderImage(PageThumbnailDownloadFinishedEvent event) {
        // Both thumbnails must be on disk, so the placeholder is only set once the later of the
        // two thumbnail downloads finishes.
        return isViewAttached() && (event.getFileId() == mLeftPage.mId ||
                event.getFileId() == mRightPage.mId)
                && mLeftPage.hasThumbnailOnDisk() && mRightPage.hasThumbnailOnDisk();
    }

    @Subscribe
    public void onDownloadCurrentPage(DownloadCurrentPageEvent event) {
        downloadCurrentPageIfAllowed();
    }

    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent event) {
        initViewsDependingOnDownloadStateAsync();
    }

    @Subscribe
    public void onReaderViewZoomOut(ReaderViewZoomOutEvent event) {
        if (isViewAttached()) {
            getView().zoomOutReaderView();
        }
    }
}
