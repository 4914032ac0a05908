/*
 * Shows the payment screen in a dialog-style activity and forwards billing results to the shared
 * billing helper. On creation it reads an optional kiosk flag from the launching intent and passes
 * it to the payment fragment. Every activity result is then offered to the billing helper, but
 * only when that helper is the Google implementation. An uninitialized API is reported as a long
 * toast instead of being propagated.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.payment.PaymentFragment;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class SubscriptionActivity extends BaseDialogActivity {

    /**
     * Extra key read by initIntentExtras; if the key is missing, the kiosk flag keeps its default
     * of false.
     */
    public static final String INTENT_KEY_IS_FROM_KIOSK = "is_from_kiosk";

    private boolean mIsFromKiosk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the fragment is created so that the fragment receives the parsed flag
        // rather than the default.
        initIntentExtras();
        replaceFragment(PaymentFragment.instantiateWithArgs(this, mIsFromKiosk));
    }

    private void initIntentExtras() {
        Bundle args = getIntent().getExtras();
        // Null extras or a missing key both leave mIsFromKiosk false, because getBoolean defaults
        // to false.
        if (args != null) mIsFromKiosk = args.getBoolean(INTENT_KEY_IS_FROM_KIOSK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        tryHandleGooglePurchaseIntentIfNeeded(requestCode, resultCode, data);
    }

    private void tryHandleGooglePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data) {
        try {
            handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data) throws ApiNotInitializedException {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // Results are ignored for any other helper implementation.
        if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
            ((GoogleInAppBillingHelper) inAppBillingHelper).handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        }
    }

}
