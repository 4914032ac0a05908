/*
 * Contract through which loaded places are passed to the map screen to be drawn.
 */
package com.zaltafen.pmx_client.mvpviews.lockscreeninfo;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.profile.Place;

import java.util.List;

public interface LockScreenMapView extends MvpView {

    void addPlacesMarkersAsync(final List<Place> places);
}
