/*
 * Sets out what a page presenter can ask of its fragment: state queries, showing or hiding
 * placeholder, progress, hint and download-button views, and adding a hotzones container for one
 * or two pages. BasePageFragment leaves zoomOutReaderView unimplemented, so concrete subclasses
 * must supply it.
 */
package com.zaltafen.pmx_client.mvpviews.basepage;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.utils.Dimension;

public interface BasePageView extends MvpView {
	boolean isHotzonesContainerAdded();
	boolean isVisibleToUser();
	boolean isWriteExternalStoragePermissionGranted();

	void setPlaceHolderImage(String... imagePaths);
	void showDownloadProgressView();
	void hideDownloadProgressView();
	void animateProgressViewIn();
	void animateDownloadPageButtonLayoutOut();
	void setHintTextColor(int textColor);
	void showNoInternetHint();
	void hideNoInternetHint();
	void handleRemoveAllVideoViews();
	void toastLong(int textResId, Object... params);

	void addSinglePageHotzonesContainer(long pageId, Dimension pageDimension);
	void addDoublePageHotzonesContainer(long leftPageId, long rightPageId, Dimension pageDimension);

	void showDownloadPageButtonLayout();
	void hideDownloadPageButtonLayout();

	void zoomOutReaderView();
}
