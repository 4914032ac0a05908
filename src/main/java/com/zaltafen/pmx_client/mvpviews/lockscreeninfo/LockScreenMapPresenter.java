/*
 * Loads all stored places and hands them to the attached view as map markers. The database read is
 * wrapped in a deferred observable run with RxHelper's schedulers. The resulting subscription is
 * kept so that detaching the view cancels any load still in flight.
 */
package com.zaltafen.pmx_client.mvpviews.lockscreeninfo;

import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.RxHelper;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func0;

public class LockScreenMapPresenter extends MvpPmxBasePresenter<LockScreenMapView> {

    private static final String LOG_TAG = LockScreenMapPresenter.class.getSimpleName();

    /**
     * Holds the subscription of the latest load; set by loadPlacesAsync and cancelled in
     * detachView.
     */
    private Subscription mSubscription;

    public void loadPlacesAsync() {
        final Observable<List<Place>> placesObservable = getPlacesObservable();

        mSubscription = placesObservable
                .compose(RxHelper.<List<Place>>applySchedulers())
                .subscribe(new Action1<List<Place>>() {
                    @Override
                    public void call(final List<Place> places) {
                        addPlaceMarkersAsyncIfAllowed(places);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        // Errors are only logged, so the view gets neither markers nor a message.
                        Log.e(LOG_TAG, ":: loadPlacesAsync :: ", throwable);
                    }
                });
    }

    private Observable<List<Place>> getPlacesObservable() {
        // defer delays DatabaseHelper.getPlaces() until subscription, so the read runs under the
        // applied schedulers rather than on the caller's thread when the observable is built.
        return Observable.defer(new Func0<Observable<List<Place>>>() {
            @Override
            public Observable<List<Place>> call() {
                return Observable.just(DatabaseHelper.getPlaces());
            }
        });
    }

    private void addPlaceMarkersAsyncIfAllowed(final List<Place> places) {
        if (isViewAttached()) {
            // The attachment check covers a load that completes after the view is gone but before
            // detachView unsubscribed.
            getView().addPlacesMarkersAsync(places);
        }
    }

    @Override
    public void detachView(final boolean retainInstance) {
        super.detachView(retainInstance);

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }
}
