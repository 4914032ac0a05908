/*
 * View contract for a page that adds PDF reader views from page file paths and shows them when
 * allowed.
 */
package com.zaltafen.pmx_client.mvpviews.basepdfpage;

import com.zaltafen.pmx_client.mvpviews.basepage.BasePageView;

public interface PDFBasePageView extends BasePageView {
    void addPDFReaderViewAsync(String... pagePathFiles) throws Exception;

    void showPDFReaderViewIfAllowed();

    boolean isPDFReaderViewAdded();
}
