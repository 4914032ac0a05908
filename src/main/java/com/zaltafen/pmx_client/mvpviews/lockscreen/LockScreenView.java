/*
 * Operations the lock-screen presenter calls on its view: showing progress and failure, starting
 * the location observer service, and finishing.
 */
package com.zaltafen.pmx_client.mvpviews.lockscreen;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.profile.Place;

public interface LockScreenView extends MvpView {

    void showProgressIndicator();

    void hideProgressIndicator();

    void showPlaceConnectionFailed();

    void startLocationObserverService(final Place placeToCheck);

    void finishView();
}
