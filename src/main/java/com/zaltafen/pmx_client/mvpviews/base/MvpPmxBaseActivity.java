/*
 * Base activity for Mosby MVP screens that applies the app's screen orientation and, where needed,
 * a light status bar on creation. It opens a Flurry analytics session in onStart and closes it in
 * onStop, so each visible period of the activity is one session. It meets the
 * ProgressDialogInterface contract with a non-cancelable shared progress dialog, and adds event
 * bus helpers that log failures instead of throwing.
 */
package com.zaltafen.pmx_client.mvpviews.base;

import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;

public abstract class MvpPmxBaseActivity<V extends MvpView, P extends MvpPresenter<V>> extends
        MvpActivity<V, P> implements ProgressDialogInterface {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyAppScreenOrientation(this);
        UiUtils.setLightStatusBarIfNeeded(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so every start is matched by an end as the activity
        // becomes visible and then hidden again.
        FlurryAgent.onStartSession(this, Branding.getFlurryKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void showProgressDialog() {
        // The false flag makes the dialog non-cancelable; the fragment base passes true for its
        // cancelable variant.
        ProgressDialogHelper.show(this, false);
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    protected void tryRegisterEventBus() {
        // Any exception from register is logged with the subclass name and swallowed, so the
        // activity keeps running without event bus delivery; subclasses pair this with
        // tryUnregisterEventBus.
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
}
