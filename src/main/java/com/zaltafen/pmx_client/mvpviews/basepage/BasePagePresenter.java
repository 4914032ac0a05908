/*
 * Coordinates a page view with abstract hooks that subclasses fill in for disk checks, loading,
 * downloading, placeholders and hotzones. On attach it sets up placeholders, sets the hint colour,
 * and checks in the background whether the page is on disk. The result picks between the
 * no-internet hint, the download button and the progress view. Callbacks that finish later check
 * isViewAttached first, because the view may have detached. A download starts only for a visible
 * page with storage permission. A security error triggers re-encryption of the edition and then a
 * reload.
 */
package com.zaltafen.pmx_client.mvpviews.basepage;

import android.graphics.Color;
import android.os.AsyncTask;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;

import java.security.GeneralSecurityException;

// PageView stands for the view type of the subclasses' presenters
public abstract class BasePagePresenter<PageView extends BasePageView> extends MvpPmxBasePresenter<PageView> {

	protected abstract void loadPageViewAsync();
	protected abstract long getEditionId();
	protected abstract boolean hasPageResourceOnDisk();
	protected abstract void initPlaceholderViews();
	public abstract void addHotzonesContainer(PageView pageView);
	protected abstract void downloadCurrentPageAsync();

	@Override
	public void attachView(PageView pageView) {
		// super runs first so getView returns this view in initPlaceholderViews and
		// initHintTextColor.
		super.attachView(pageView);
		initPlaceholderViews();
		initViewsDependingOnDownloadStateAsync();
		initHintTextColor();
	}

	// Decide what hint message to show to user depending on the download state of the page
	protected void initViewsDependingOnDownloadStateAsync() {
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs off the main thread. Only the boolean reaches onPostExecute.
				return hasPageResourceOnDisk();
			}

			@Override
			protected void onPostExecute(Boolean isPageOnDisk) {
				handleVisibilityOfViewsDependingOnDownloadStateIfAllowed(isPageOnDisk);
			}
		});
	}

	private void handleVisibilityOfViewsDependingOnDownloadStateIfAllowed(boolean isPageOnDisk) {
		// The view can detach while the disk check runs, and then the result is dropped.
		if (isViewAttached()) {
			handleVisibilityOfViewsDependingOnDownloadState(isPageOnDisk);
		}
	}

	private void handleVisibilityOfViewsDependingOnDownloadState(boolean isPageOnDisk) {
		BasePageView pageView = getView();
		boolean isNetworkAvailable = NetworkHelper.isNetworkAvailable();

		// Example: with a network but no wifi, the wifi-only preference on and the page missing,
		// the download button shows and the progress view hides. With no network and no page, the
		// no-internet hint shows. Whenever the page is on disk, only the progress view is hidden,
		// whatever the network state.
		if (!isNetworkAvailable && !isPageOnDisk) {
			pageView.showNoInternetHint();
			pageView.hideDownloadProgressView();
		} else if (isNetworkAvailable && !NetworkHelper.isConnectedToWifi() && PreferencesHelper.isDownloadOnlyViaWifi() && !isPageOnDisk) {
			pageView.showDownloadPageButtonLayout();
			pageView.hideDownloadProgressView();
		} else if (isNetworkAvailable && !isPageOnDisk) {
			pageView.hideNoInternetHint();
			pageView.hideDownloadPageButtonLayout();
			pageView.showDownloadProgressView();
		} else {
			pageView.hideDownloadProgressView();
		}
	}

	private void initHintTextColor() {
		BasePageView pageView = getView();
		// A black reader background gets white hint text, and any other colour gets black.
		pageView.setHintTextColor(PreferencesHelper.getReaderBackgroundColor() == Color.BLACK ? Color.WHITE : Color.BLACK);
	}

	protected void handleOpenedVideoViewsIfAllowed() {
		if (isViewAttached()) {
			BasePageView pageView = getView();
			pageView.handleRemoveAllVideoViews();
		}
	}

	protected void handleClickDownloadPageButton(PageView pageView) {
		pageView.animateProgressViewIn();
		pageView.animateDownloadPageButtonLayoutOut();
	}

	protected void addHotzonesContainerIfAllowed() {
		if (isViewAttached()) {
			PageView pageView = getView();
			if (!pageView.isHotzonesContainerAdded()) {
				addHotzonesContainer(pageView);
			}
		}
	}

	protected void downloadCurrentPageIfAllowed() {
		// A page that is not currently shown never starts a download.
		if (isViewAttached() && getView().isVisibleToUser()) {
			downloadCurrentPageIdPermissionGranted(getView());
		}
	}

	private void downloadCurrentPageIdPermissionGranted(PageView pageView) {
		if (pageView.isWriteExternalStoragePermissionGranted()) {
			downloadCurrentPageAsync();
			handleClickDownloadPageButton(getView());
		} else {
			// Without the permission, the user sees a toast and nothing is downloaded.
			getView().toastLong(R.string.toast_storage_permission_denied);
		}
	}

	public void tryReEncryptEditionIfNeededAsync(Throwable error) {
		// Only GeneralSecurityException and its subclasses lead to re-encryption. Other errors are
		// ignored here.
		if (error instanceof GeneralSecurityException) {
			tryReEncryptEditionIfNeededAsync();
		}
	}

	private void tryReEncryptEditionIfNeededAsync() {
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				EncryptionHelper.tryReEncryptEditionIfNeeded(getEditionId());
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				// AsyncTask runs onPostExecute on the main thread, so the page is reloaded there
				// after the re-encryption attempt.
				loadPageViewAsync();
			}
		});
	}
}
