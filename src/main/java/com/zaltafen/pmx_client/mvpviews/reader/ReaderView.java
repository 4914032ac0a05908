/*
 * Sets out every call a reader presenter can make on its screen: adapter and page setup, pager
 * position, pull-down and payment-button animations, bookmark marks, launching other screens,
 * permissions and progress feedback. ReaderFragment is the implementation, and it hands results
 * back through the presenter.
 */
package com.zaltafen.pmx_client.mvpviews.reader;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.utils.PermissionHelper;

import java.util.List;

/**
 * Package-private, so only types in this reader package can use the screen through it.
 */
interface ReaderView extends MvpView {

    void hideProgressContainer();

    void setUpViewPagerAdapter(boolean isPdfEnabled);

    void showEditionIsPreview();

    void showEditionIsFullVersion();

    void showPages(List<Page> pages);

    void setViewPagerPosition(int position);

    void animateToViewPagerPosition(int position);

    void initPullDownLayoutPosition();

    void hideJumpToPaymentPageButton();

    void showJumpToPaymentPageButton();

    void launchArticleActivity(long textWidgetId, String language);

    void launchArticleActivity(String articleText, String language);

    void launchImageGalleryActivity(long widgetId);

    void launchImageClippingActivity(long widgetId);

    void launchWidgetActivity(long widgetId);

    void launchExternalBrowser(String url);

    void launchWebViewActivity(long widgetId);

    void launchMailActivity(String mailWidgetContent);

    void launchSettingsActivity();

    /**
     * The implementation treats this value as a 1-based page number and subtracts one before
     * launching.
     */
    void launchReaderActivityOnPageForResult(Cover cover, int position);

    void launchMediaPlayer(Widget widget);

    void launchLockScreenActivity();

    void startLocationObserverService(Place place);

    void finishView();

    void showStorageLimitReachedDialog(DialogInterface.OnClickListener buttonListener,
                                       CompoundButton.OnCheckedChangeListener checkMarkListener);

    void updatePullDownPageNumber(int pageNumber);

    void setPullDownEditionTitle(String coverName);

    void handleBookmarkAdded();

    void markPageAsBookmarked();

    void handleBookmarkDeleted();

    void markPageAsNotBookmarked();

    void animateBookmarkIndicatorIn();

    void animateBookmarkIndicatorOut();

    void animateJumpToPaymentButtonIn();

    void animateJumpToPaymentButtonOut();

    void animatePullDownLayoutInWithDelay(int delay);

    void animatePullDownLayoutOut();

    /**
     * Goes to the last page by passing the adapter count, which the pager clamps.
     */
    void animateViewPagerToLastItem();

    boolean isOnPauseCalled();

    boolean isPullDownLayoutVisible();

    void setCoverToViewPagerAdapter(Cover cover);

    /**
     * The fragment applies this only when a PDF adapter is active.
     */
    void setPagingEnabled(boolean isPagingEnabled);

    void setDownloadProgressBarMaxValue(int maxValue);

    void updateDownloadProgressBar(int progress);

    void hideDownloadProgressBar();

    int getViewPagerPosition();

    /**
     * Takes the zoom scale and settled x of the current page and turns paging on only at a
     * horizontal edge.
     */
    void handlePagingEnabled(float scale, float settledX);

    void checkExternalStoragePermission(PermissionHelper.Listener listener);

    boolean isWriteExternalStoragePermissionGranted();

    void toastLong(int messageId, Object... args);

    void showProgressDialog();

    void dismissProgressDialog();

}
