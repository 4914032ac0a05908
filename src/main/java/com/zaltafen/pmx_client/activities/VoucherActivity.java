/*
 * Shows the kiosk voucher form in a dialog-style activity and closes it once a voucher code
 * succeeds. Event bus registration is attempted in onResume and undone in onPause. On a success
 * event, the activity finishes, asks for an account update passing itself, and logs an analytics
 * event. The account listener callbacks only write debug logs.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.VoucherFragment;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.squareup.otto.Subscribe;

public class VoucherActivity extends BaseDialogActivity implements AccountCreationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(VoucherFragment.createForKiosk());
    }

    @Override
    protected void onResume() {
        super.onResume();
        tryRegisterEventBus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    @Subscribe
    public void onVoucherCodeSuccess(VoucherCodeSuccessEvent event) {
        // finish() only schedules closing, so the update request and logging below still run.
        finish();
        AccountHelper.sendUpdateAccountRequest(this);
        FlurryHelper.logEvent("transaction_voucher_code_complete", "kiosk");
    }

    @Override
    public void onAccountCreatedOrUpdated() {
        DebugLogger.d(":: onAccountCreatedOrUpdated :: Account updated");
    }

    @Override
    public void onAccountCreationFailed() {
        DebugLogger.d(":: onAccountCreatedOrUpdated :: Account update failed");
    }

}
