/*
 * Drives the lock screen: a retry first checks that a location is available, then sends a
 * check-place request whose reply is parsed from JSON into a Place. A parsed place makes the view
 * hide progress, start the location observer service and finish. No location, a failed request or
 * an unparsable reply shows the failure message instead. Every view call is guarded by
 * isViewAttached because server callbacks may arrive after the view has detached, and analytics
 * events are logged on attach and for the view's button taps.
 */
package com.zaltafen.pmx_client.mvpviews.lockscreen;

import android.util.Log;

import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public class LockScreenPresenter extends MvpPmxBasePresenter<LockScreenView> {

    private static final String LOG_TAG = LockScreenPresenter.class.getSimpleName();

    @Override
    public void attachView(final LockScreenView view) {
        super.attachView(view);

        // Logged each time a view attaches, not once per presenter.
        FlurryHelper.logEvent("free_reading_show_lockscreen");
    }

    public void trySendCheckPlaceAtLocationRequestIfLocationAvailable() {
        if (LocationHelper.getInstance().isLocationAvailable()) {
            trySendCheckPlaceAtLocationRequest();
        } else {
            // With no location the request is skipped and the failure is shown at once.
            showPlaceConnectionFailedIfAllowed();
        }
    }

    private void trySendCheckPlaceAtLocationRequest() {
        try {
            sendCheckPlaceAtLocationRequest();
        } catch (final ApiNotInitializedException exc) {
            // An uninitialised API is only logged; this path sends the view no failure message.
            Log.e(LOG_TAG, " :: trySendCheckPlaceAtLocationRequest :: ", exc);
        }
    }

    private void sendCheckPlaceAtLocationRequest() throws ApiNotInitializedException {
        // Progress is shown before the request is sent; both response paths hide it again when a
        // view is attached.
        showProgressIndicatorIfAllowed();

        ServerHelper.sendCheckPlaceAtLocationRequest(new RequestListener<Reader>() {
            @Override
            public void onResponse(final Reader response, final int responseCode) {
                // The response code is ignored; any reply that parses as a Place counts as
                // success.
                tryHandleConnectedToPlace(response);
            }

            @Override
            public void onResponseFailed(final Exception exception) {
                showPlaceConnectionFailedIfAllowed();
            }
        });
    }

    private void showProgressIndicatorIfAllowed() {
        if (isViewAttached()) {
            getView().showProgressIndicator();
        }
    }

    private void tryHandleConnectedToPlace(final Reader reader) {
        try {
            final Place place = GsonHelper.parsePlaceFromJson(reader);

            handleConnectedToPlace(place);
        } catch (final Exception exc) {
            showPlaceConnectionFailedIfAllowed();
        }
    }

    private void handleConnectedToPlace(final Place place) {
        if (isViewAttached()) {
            final LockScreenView view = getView();

            // Progress is hidden and the service started before finishView closes the activity.
            view.hideProgressIndicator();
            view.startLocationObserverService(place);
            view.finishView();
        }
    }

    private void showPlaceConnectionFailedIfAllowed() {
        if (isViewAttached()) {
            final LockScreenView view = getView();

            view.hideProgressIndicator();
            view.showPlaceConnectionFailed();
        }
    }

    public void logFlurryTapUnlock() {
        FlurryHelper.logEvent("free_reading_lockscreen_tap_unlock");
    }

    public void logFlurryShowMapWithPlaces() {
        FlurryHelper.logEvent("show_map_with_places");
    }

    public void logFlurryShowFAQ() {
        FlurryHelper.logEvent("free_reading_show_faq");
    }
}
