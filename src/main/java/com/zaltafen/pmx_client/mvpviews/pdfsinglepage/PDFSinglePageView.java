/*
 * Single-page view type that is distinct only by name, since it adds nothing to PDFBasePageView.
 */
package com.zaltafen.pmx_client.mvpviews.pdfsinglepage;

import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePageView;

public interface PDFSinglePageView extends PDFBasePageView {

}
