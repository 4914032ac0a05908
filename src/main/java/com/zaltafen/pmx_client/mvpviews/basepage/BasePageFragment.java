/*
 * Shows one reader page as an Android fragment whose on-screen state is driven by a presenter
 * through the BasePageView calls. Inflation creates the root layout, and initViews then caches its
 * placeholder image, download progress view, download button layout and two hint texts. A hotzones
 * container is created only when the presenter asks for a single-page or double-page one, and it
 * is added on top of the page. The stored visibility flag, resume and pause are passed on to that
 * container once it exists. Every pause also removes its video views.
 */
package com.zaltafen.pmx_client.mvpviews.basepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.mvpviews.hotzonescontainer.HotzonesContainerLayout;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

public abstract class BasePageFragment extends MvpPmxBaseFragment<BasePageView, BasePagePresenter<BasePageView>> implements BasePageView {

	/**
	 * Root of the inflated page layout. Each hotzones container is added to it as its last child,
	 * so it draws above the placeholder and hint views.
	 */
	protected RelativeLayout mLayout;
	// Placeholder views to show while picture is loaded
	private ImageView mPlaceholderImage;
	private View mDownloadProgressView;
	private View mDownloadPageButtonLayout;
	// Used to show hint info on NO_INTERNET state and also hint for downloading page on press
	private TextView mNoInternetHint;
	private TextView mDownloadPageHint;
	// Custom layout which is used to link video hotzones with its video views
	private HotzonesContainerLayout mHotzonesContainer;
	/**
	 * Kept so that a container created later starts with the current visibility, and so the
	 * presenter can check it before starting a download.
	 */
	private boolean mIsVisibleToUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with attachToRoot false leaves attaching to the fragment framework. The cast
		// requires the layout's root to be a RelativeLayout.
		mLayout = (RelativeLayout) inflater.inflate(R.layout.page_fragment_item, container, false);
		initViews();
		return mLayout;
	}

	protected void initViews() {
		mNoInternetHint = (TextView) mLayout.findViewById(R.id.page_fragment_item_no_internet_hint);
		mDownloadPageButtonLayout = mLayout.findViewById(R.id.download_page_button_layout);
		// The download hint is looked up inside the button layout, so that layout must be found
		// first.
		mDownloadPageHint = (TextView) mDownloadPageButtonLayout.findViewById(R.id.download_page_button_layout_text_hint);
		mDownloadProgressView = mLayout.findViewById(R.id.page_fragment_item_download_progress_view);
		mPlaceholderImage = (ImageView) mLayout.findViewById(R.id.page_fragment_item_placeholder_image);
	}

	// Called when the page of this fragment becomes visible or hidden to the user
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// This can run before any container has been added, so the flag is stored here and copied
		// into the container when it is created.
		super.setUserVisibleHint(isVisibleToUser);
		mIsVisibleToUser = isVisibleToUser;

		// Pass the visibility on to the hotzones container if it exists
		if (mHotzonesContainer != null) {
			mHotzonesContainer.setIsVisibleToUser(mIsVisibleToUser);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		onResumeHotzoneContainerIfNeeded();
	}

	private void onResumeHotzoneContainerIfNeeded() {
		if (mHotzonesContainer != null) {
			mHotzonesContainer.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		onPauseHotzoneContainerIfNeeded();
		// After pausing the container, this drops its video views and resets pause icons to play,
		// so nothing keeps playing behind a paused page.
		handleRemoveAllVideoViews();
	}

	private void onPauseHotzoneContainerIfNeeded() {
		if (mHotzonesContainer != null) {
			mHotzonesContainer.onPause();
		}
	}

	/**
	 * Hides only the placeholder image and progress view. The download button layout and hints
	 * keep their current visibility.
	 */
	protected void hidePlaceholderViews() {
		mPlaceholderImage.setVisibility(View.GONE);
		mDownloadProgressView.setVisibility(View.GONE);
	}

	@Override
	public void addSinglePageHotzonesContainer(long pageId, Dimension pageDimension) {
		// Each call builds a new container. The presenter calls this only when
		// isHotzonesContainerAdded reports false.
		initHotzonesContainer(pageDimension);
		mHotzonesContainer.setSinglePageId(pageId);
		mLayout.addView(mHotzonesContainer);
	}

	private void initHotzonesContainer(Dimension pageDimension) {
		// mContext comes from the base fragment. The visibility flag is copied before the
		// container is added, so it matches the page's current state.
		mHotzonesContainer = new HotzonesContainerLayout(mContext);
		mHotzonesContainer.setIsVisibleToUser(mIsVisibleToUser);
		mHotzonesContainer.setPageDimension(pageDimension);
	}

	@Override
	public void addDoublePageHotzonesContainer(long leftPageId, long rightPageId, Dimension pageDimension) {
		initHotzonesContainer(pageDimension);
		mHotzonesContainer.setDoublePageIds(leftPageId, rightPageId);
		mLayout.addView(mHotzonesContainer);
	}

	@Override
	public void handleRemoveAllVideoViews() {
		if (mHotzonesContainer != null) {
			mHotzonesContainer.removeAllVideoViews();
			mHotzonesContainer.changePauseWidgetIconsToPlay();
		}
	}

	@Override
	public boolean isVisibleToUser() {
		return mIsVisibleToUser;
	}

	@Override
	public boolean isHotzonesContainerAdded() {
		return mHotzonesContainer != null;
	}

	@Override
	public void setPlaceHolderImage(String... imagePaths) {
		BitmapLoader.loadPageBitmap(mPlaceholderImage, null, null, imagePaths);
	}

	@Override
	public void showDownloadPageButtonLayout() {
		mDownloadPageButtonLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideDownloadPageButtonLayout() {
		mDownloadPageButtonLayout.setVisibility(View.GONE);
	}

	@Override
	public void showDownloadProgressView() {
		mDownloadProgressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideDownloadProgressView() {
		mDownloadProgressView.setVisibility(View.GONE);
	}

	@Override
	public void animateProgressViewIn() {
		// Starting from zero scale and zero alpha, then making the view visible, lets it grow and
		// fade in from nothing to full size.
		mDownloadProgressView.setScaleX(0);
		mDownloadProgressView.setScaleY(0);
		mDownloadProgressView.setAlpha(0);
		mDownloadProgressView.setVisibility(View.VISIBLE);
		mDownloadProgressView.animate().scaleX(1).scaleY(1).alpha(1);
	}

	@Override
	public void animateDownloadPageButtonLayoutOut() {
		// This only shrinks and fades the layout. Its visibility stays VISIBLE, so it still takes
		// part in layout.
		mDownloadPageButtonLayout.animate().scaleX(0).scaleY(0).alpha(0);
	}

	@Override
	public void setHintTextColor(int color) {
		mDownloadPageHint.setTextColor(color);
		mNoInternetHint.setTextColor(color);
	}

	@Override
	public void showNoInternetHint() {
		mNoInternetHint.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideNoInternetHint() {
		mNoInternetHint.setVisibility(View.GONE);
	}

	@Override
	public boolean isWriteExternalStoragePermissionGranted() {
		// The permission is named by its manifest string and checked against the hosting activity,
		// which must be attached when this is called.
		return PermissionHelper.isPermissionGranted(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	@Override
	public void toastLong(int stringResId, Object... params) {
		super.toastLong(stringResId, params);
	}
}
