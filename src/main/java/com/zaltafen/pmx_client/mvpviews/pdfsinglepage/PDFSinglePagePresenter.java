/*
 * Presents one PDF page: it shows the page thumbnail as a placeholder, requests the page download
 * when needed, and asks the view to add the PDF reader for the page file. Otto events keep the
 * view in step while it is attached. Download and re-encryption events for this page id retry
 * adding the reader, and a bitmap event for this file shows the reader and adds hotzones. Network,
 * selection and zoom-out events are passed on to the base class or the view.
 */
package com.zaltafen.pmx_client.mvpviews.pdfsinglepage;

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

public class PDFSinglePagePresenter extends PDFBasePagePresenter<PDFSinglePageView> {

    private Page mPage;

    public PDFSinglePagePresenter(Page page) {
        mPage = page;
    }

    @Override
    public void attachView(PDFSinglePageView view) {
        // Bus registration follows super.attachView and is paired with the unregister in
        // detachView.
        super.attachView(view);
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
    public void addHotzonesContainer(PDFSinglePageView view) {
        // The container takes the page's own size; for example, a page of 800 by 1200 gives a
        // container of 800 by 1200.
        view.addSinglePageHotzonesContainer(mPage.mId,
                new Dimension(mPage.mWidth, mPage.mHeight));
    }

    @Override
    protected void loadPageViewAsync() {
        if (isViewAttached()) {
            tryAddPDFReaderViewAsync();
        }
    }

    private void tryAddPDFReaderViewAsync() {
        // Exceptions from the view are dropped. The next matching download or re-encryption event
        // retries while the view reports no reader added.
        try {
            getView().addPDFReaderViewAsync(mPage.getPageFilePath());
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void downloadCurrentPageAsync() {
        // Completion comes back through onPageDownloaded with this page's id.
        DownloadManager.getInstance().handleDownloadSeparatePageAsync(mPage);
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
        // TextUtils.equals accepts null, so a missing path does not throw, and two null paths
        // count as a match.
        return TextUtils.equals(mPage.getPageFilePath(), pPDFFilePath);
    }

    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        if (shouldTryAddPDFReaderView(event.getFileId())) {
            tryAddPDFReaderViewAsync();
        }
    }

    private boolean shouldTryAddPDFReaderView(long pPageFileId) {
        // The isPDFReaderViewAdded check stops repeated events for the same page from adding a
        // second reader.
        return isViewAttached()
                && !getView().isPDFReaderViewAdded()
                && (pPageFileId == mPage.mId);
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
        // Only the page id is compared here; whether the thumbnail is actually on disk is not
        // checked.
        return isViewAttached() && event.getFileId() == mPage.mId;
    }

    @Subscribe
    public void onDownloadCurrentPage(DownloadCurrentPageEvent event) {
        downloadCurrentPageIfAllowed();
    }

    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent event) {
        // Re-runs the base class's download-state setup after connectivity changes.
        initViewsDependingOnDownloadStateAsync();
    }

    @Subscribe
    public void onReaderViewZoomOut(ReaderViewZoomOutEvent event) {
        if (isViewAttached()) {
            getView().zoomOutReaderView();
        }
    }
}
