/*
 * Double-page view type that declares nothing beyond what PDFBasePageView already requires.
 */
package com.zaltafen.pmx_client.mvpviews.pdfdoublepage;

import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePageView;

public interface PDFDoublePageView extends PDFBasePageView {
}
