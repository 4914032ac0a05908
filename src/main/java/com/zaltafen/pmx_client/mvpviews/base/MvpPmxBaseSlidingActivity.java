/*
 * Hands the activity's lifecycle to an ActivityMvpDelegateImpl made on first use, which calls the
 * callback methods here to get, store and attach the presenter. The presenter reaches the class
 * through setPresenter and is read back through getPresenter. Retaining it across a configuration
 * change needs both setRetainInstance(true) and a recreation in progress.
 */
package com.zaltafen.pmx_client.mvpviews.base;

import android.os.Bundle;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.hannesdorfmann.mosby.mvp.delegate.ActivityMvpDelegate;
import com.hannesdorfmann.mosby.mvp.delegate.ActivityMvpDelegateCallback;
import com.hannesdorfmann.mosby.mvp.delegate.ActivityMvpDelegateImpl;
import com.zaltafen.pmx_client.activities.base.BaseSlidingActivity;

/**
 * The sliding menu activity as a Mosby MVP view: like MvpActivity, it has its presenter made and the
 * activity attached to it on create, and detached on destroy, by an ActivityMvpDelegate.
 */
public abstract class MvpPmxBaseSlidingActivity<V extends MvpView, P extends MvpPresenter<V>> extends BaseSlidingActivity
        implements ActivityMvpDelegateCallback<V, P>, MvpView {

    protected P presenter;
    private ActivityMvpDelegate<V, P> mMvpDelegate;
    private boolean mRetainInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the activity before the delegate makes and attaches the
        // presenter.
        super.onCreate(savedInstanceState);
        getMvpDelegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate runs after the base class teardown.
        getMvpDelegate().onDestroy();
    }

    protected ActivityMvpDelegate<V, P> getMvpDelegate() {
        if (mMvpDelegate == null) {
            // Made on first use, which may come before onCreate if a subclass asks for it early.
            mMvpDelegate = new ActivityMvpDelegateImpl<>(this);
        }
        return mMvpDelegate;
    }

    @Override
    public P getPresenter() {
        return presenter;
    }

    @Override
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V getMvpView() {
        // Subclasses must implement V themselves; otherwise this cast fails where the view is used
        // as V.
        return (V) this;
    }

    @Override
    public boolean isRetainInstance() {
        return mRetainInstance;
    }

    @Override
    public void setRetainInstance(boolean retainInstance) {
        mRetainInstance = retainInstance;
    }

    @Override
    public boolean shouldInstanceBeRetained() {
        // True only when retaining is enabled and the activity is being destroyed for a
        // configuration change, e.g. a rotation.
        return mRetainInstance && isChangingConfigurations();
    }

    @Override
    public Object onRetainNonMosbyCustomNonConfigurationInstance() {
        // Subclasses override this to keep an object of their own across recreation;
        // getNonMosbyLastCustomNonConfigurationInstance returns it afterwards.
        return null;
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // Final so that the delegate always gets to keep its presenter; subclasses use
        // onRetainNonMosbyCustomNonConfigurationInstance instead.
        return getMvpDelegate().onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final Object getNonMosbyLastCustomNonConfigurationInstance() {
        return getMvpDelegate().getNonMosbyLastCustomNonConfigurationInstance();
    }
}
