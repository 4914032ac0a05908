/*
 * Holds the cover the reader shows, parsed from a JSON string, and turns the activity's requests
 * into purchases, shop links and analytics events. tryInitCover must succeed before the getters,
 * purchase methods and most log methods run, since they read mCover directly. On attach it may
 * show the help screen once, the first time a reader is opened, when branding enables help.
 */
package com.zaltafen.pmx_client.mvpviews.readercontainer;

import android.app.Activity;
import android.util.Log;

import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Shop;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;

public class ReaderContainerPresenter extends MvpPmxBasePresenter<ReaderContainerView> {

    private static final String LOG_TAG = ReaderContainerPresenter.class.getSimpleName();

    /**
     * Set by initCover and null until then.
     */
    private Cover mCover;

    @Override
    public void attachView(ReaderContainerView view) {
        super.attachView(view);
        handleOpenHelp(view);
    }

    private void handleOpenHelp(ReaderContainerView view) {
        // The first-open preference is set only after help launches, so help appears at most once;
        // with help disabled in branding the flag is never set.
        if (!PreferencesHelper.isReaderOpenedInitial() && Branding.getBoolean("help_enabled")) {
            view.launchHelpReaderActivity();
            PreferencesHelper.setReaderOpenedInitial();
        }
    }

    public void tryInitCover(String coverAsString) {
        try {
            // Any exception, from parsing, the database update or logging, finishes the view if
            // one is attached; mCover stays set if parsing succeeded before a later step failed.
            initCover(coverAsString);
        } catch (Exception e) {
            finishViewIfAllowed();
        }
    }

    private void initCover(String coverAsString) throws Exception {
        mCover = GsonHelper.parseCoverFromJson(coverAsString);
        AsyncDatabaseHelper.updateCoverLastOpened(mCover);
        FlurryHelper.logOpenReaderEvent(mCover);
    }

    private void finishViewIfAllowed() {
        if (isViewAttached()) {
            getView().finishView();
        }
    }

    public long getEditionId() {
        return mCover.mEditionId;
    }

    public String getEditionTitle() {
        return mCover.mTitle;
    }

    public void purchaseEditionViaStore() {
        // The view is cast to Activity, so this relies on the attached view being the activity;
        // the shared billing helper starts the purchase.
        InAppBillingHelper.getInstance().purchaseCoverIfNetwork(mCover, (Activity) getView());
        FlurryHelper.logReaderEvent("tap_purchase", mCover);
    }

    public void showPurchaseEditionViaSMSDialog() {
        if (isViewAttached()) {
            // Logs the same tap_purchase event as the store path, but only when a view is
            // attached.
            getView().showPurchaseEditionViaSMSDialog(mCover);
            FlurryHelper.logReaderEvent("tap_purchase", mCover);
        }
    }

    public void tryHandleOnClickShopButton() {
        try {
            handleOnClickShopButton();
        } catch (DataNotInJsonException e) {
            // If this throws DataNotInJsonException, the error is logged and no browser opens.
            Log.e(LOG_TAG, ":: tryHandleOnClickShopButton ::", e);
        }
    }

    private void handleOnClickShopButton() throws DataNotInJsonException {
        Shop shop = mCover.getShop();
        Utils.openInternalBrowser((Activity) getView(), shop.mUrl);
        FlurryHelper.logShopButtonTappedEvent(shop.mId);
    }


    public void logFlurryShowNavigation() {
        FlurryHelper.logReaderEvent("reader_show_navigation", mCover);
    }

    public void logFlurryShowSearch() {
        FlurryHelper.logReaderEvent("reader_show_search", mCover);
    }

    public void logFlurryShowPages() {
        FlurryHelper.logReaderEvent("reader_show_pages", mCover);
    }

    public void logFlurryShowBookmarks() {
        FlurryHelper.logReaderEvent("reader_show_bookmarks", mCover);
    }

    public void logFlurryShowImageGallery() {
        FlurryHelper.logReaderEvent("reader_show_image_gallery", mCover);
    }

    public void logFlurryShowSharing() {
        FlurryHelper.logReaderEvent("reader_show_sharing", mCover);
    }

    public void logFlurryShowHelp() {
        FlurryHelper.logEvent("show_help", "reader");
    }

    public void logFlurryShareAll() {
        FlurryHelper.logReaderEvent("share_all", mCover, "reader");
    }

    public void logFlurryShareMail() {
        FlurryHelper.logReaderEvent("share_email", mCover, "reader");
    }

    public void logFlurryShareFacebook() {
        FlurryHelper.logReaderEvent("share_facebook", mCover, "reader");
    }

    public void logFlurryFinished() {
        // The two timed events are closed before the close event is logged.
        FlurryHelper.endTimedEvent("reader_show_page");
        FlurryHelper.endTimedEvent("edition_open_reader");
        FlurryHelper.logReaderEvent("edition_close_reader", mCover);
    }

    public void logFlurryShowPaymentPage(String clickId) {
        // clickId records which control opened the payment page.
        FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, clickId);
    }


}
