/*
 * Presenter base for JPG pages that starts loadPageViewAsync after a 100 ms delay through RxHelper
 * and cancels a pending delay when the view detaches.
 */
package com.zaltafen.pmx_client.mvpviews.basejpgpage;

import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.utils.RxHelper;

import rx.Subscription;
import rx.functions.Action1;

public abstract class JPGBasePagePresenter<JPGPageView extends JPGBasePageView> extends
        BasePagePresenter<JPGPageView> {

    /**
     * Holds only the latest delayed load; a second call overwrites it, so only the last one is
     * unsubscribed on detach.
     */
    private Subscription mSubscription;

    protected void loadPageViewAsyncWithDelay() {
        mSubscription = RxHelper.executeWithDelay(100, new Action1<Void>() {
            @Override
            public void call(final Void aVoid) {
                loadPageViewAsync();
            }
        });
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        // Null if no delayed load was ever scheduled.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }
}
