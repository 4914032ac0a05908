/*
 * Base activity that applies UiUtils orientation and system bar setup on creation, keeps a Flurry
 * analytics session open from onStart to onStop, and shows or dismisses the shared progress dialog
 * through ProgressDialogHelper. It also gives subclasses event bus register and unregister calls
 * that log failures instead of throwing.
 */
package com.zaltafen.pmx_client.activities.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;

public class BaseActivity extends AppCompatActivity implements ProgressDialogInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These calls follow super.onCreate, so a subclass that calls super.onCreate first gets
        // this setup before its own.
        UiUtils.applyAppScreenOrientation(this);
        UiUtils.setStatusAndNavigationBarColorIfAboveKitkat(this);
        UiUtils.setLightStatusBarIfNeeded(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each start-to-stop span of the activity counts as
        // one session.
        FlurryAgent.onStartSession(this, Branding.getFlurryKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    protected void tryRegisterEventBus() {
        // Any exception is logged under the subclass's simple name and then swallowed, so a failed
        // registration does not crash the lifecycle method that called this.
        try {
            EventBusProvider.getInstance().register(this);
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ":: tryRegisterEventBus ::", ex);
        }
    }

    protected void tryUnregisterEventBus() {
        try {
            EventBusProvider.getInstance().unregister(this);
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ":: tryUnregisterEventBus ::", ex);
        }
    }
}
