/*
 * Base presenter that adds event bus registration helpers, which log and swallow failures, and
 * narrows getView to a non-null return type.
 */
package com.zaltafen.pmx_client.mvpviews.base;

import android.support.annotation.NonNull;
import android.util.Log;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.utils.EventBusProvider;

public class MvpPmxBasePresenter<V extends MvpView> extends MvpBasePresenter<V> {

    protected void tryRegisterEventBus() {
        try {
            EventBusProvider.getInstance().register(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryRegisterEventBus ::", e);
        }
    }

    protected void tryUnregisterEventBus() {
        try {
            EventBusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryUnregisterEventBus ::", e);
        }
    }

    @Override
    @NonNull
    public V getView() {
        // Only the annotation changes: Mosby's base presenter returns null once the view is
        // detached, so callers should still check isViewAttached first.
        return super.getView();
    }
}
