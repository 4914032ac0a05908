/*
 * Presenter base that starts loading the page as soon as a view attaches, and forwards show
 * requests only while a view is still attached.
 */
package com.zaltafen.pmx_client.mvpviews.basepdfpage;

import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;

public abstract class PDFBasePagePresenter<PDFPageView extends PDFBasePageView> extends BasePagePresenter<PDFPageView> {
    @Override
    public void attachView(PDFPageView pageView) {
        super.attachView(pageView);
        loadPageViewAsync();
    }

    protected void showPDFReaderViewIfAllowed() {
        if (isViewAttached()) {
            getView().showPDFReaderViewIfAllowed();
        }
    }
}
