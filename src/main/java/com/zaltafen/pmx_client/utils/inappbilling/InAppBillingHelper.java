/*
 * Picks and holds one process-wide payment backend (PayPal, Google or Amazon) and runs the
 * purchase flow that all backends share. getInstance builds the shared instance lazily through
 * initInAppBillingHelper, which chooses PayPal only when branding enables it and the stored
 * preference is PayPal, and otherwise chooses Google or Amazon by store build. Public entry points
 * record mPurchaseType, check the network, and then hand over to the subclass's purchaseCover or
 * purchaseSubscription. For covers, a dialog may first store the user's payment method and rebuild
 * the singleton. Subclasses get server callbacks from createPurchaseRequestListener and
 * createRestoreRequestListener, which post bus events and request an account update.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.viasms.SMSInAppBillingHelper;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.util.List;

public abstract class InAppBillingHelper
{
    private static final String LOG_TAG = InAppBillingHelper.class.getSimpleName();

    /**
     * Shared singleton: replaced by setInstance or initInAppBillingHelper, and cleared by
     * unbindServices.
     */
    private static InAppBillingHelper mInstance;

    protected Context mContext;
    /**
     * Set by the *IfNetwork entry points and read by invokePurchaseSuccess when it builds the
     * success event.
     */
    protected PurchaseType mPurchaseType;

    /**************************************************************************************
     * STATIC CONSTRUCTION METHODS
     */

    public static InAppBillingHelper getInstance()
    {
        // Builds the helper on first use, and again after unbindServices has cleared it.
        if (mInstance == null)
        {
            initInAppBillingHelper();
        }

        // Runs on every call, not only when the instance is first created, so a Google helper gets
        // its connection checked each time it is fetched.
        checkServiceConnectionIfGoogle();
        return mInstance;
    }

    public static void setInstance(InAppBillingHelper inAppBillingHelper)
    {
        mInstance = inAppBillingHelper;
    }

    /**
     * Public so that it can be called again to switch backend; each call replaces the singleton
     * and runs initInAppBilling on the new helper. Example: paypal_enabled true with the store
     * chosen as preference gives a Google or Amazon helper.
     */
    public static void initInAppBillingHelper()
    {
        // The branding flag alone does not select PayPal; the user preference must also say
        // PayPal.
        if (Branding.getBoolean("paypal_enabled") && PreferencesHelper.isPaymentMethodPaypal())
        {
            mInstance = createPaypalInAppBillingHelper();
        }
        else
        {
            mInstance = createStoreInAppBillingHelper();
        }

        mInstance.initInAppBilling();
    }

    private static PaypalInAppBillingHelper createPaypalInAppBillingHelper()
    {
        return new PaypalInAppBillingHelper(PMXApplication.getInstance());
    }

    private static InAppBillingHelper createSMSInAppBillingHelper()
    {
        return new SMSInAppBillingHelper(PMXApplication.getInstance());
    }

    private static InAppBillingHelper createStoreInAppBillingHelper()
    {
        // Any build that is not the Google store falls back to Amazon.
        return Branding.isGoogleAppStore()
                ? new GoogleInAppBillingHelper(PMXApplication.getInstance())
                : new AmazonInAppBillingHelper(PMXApplication.getInstance());
    }

    private static void checkServiceConnectionIfGoogle()
    {
        if (mInstance instanceof GoogleInAppBillingHelper)
        {
            ((GoogleInAppBillingHelper) mInstance).checkServiceConnection();
        }
    }

    /**************************************************************************************
     * CONSTRUCTION METHODS
     */

    public InAppBillingHelper(Context context)
    {
        mContext = context;
    }

    /**************************************************************************************
     * ABSTRACT METHODS - INITIALIZATION
     */

    public abstract void initInAppBilling();

    /**************************************************************************************
     * ABSTRACT METHODS - MISC
     */

    public abstract String getEditionPrice(String productId) throws Exception;

    public abstract List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> sentSubscriptionTypes);

    public abstract void handleRestorePurchases();

    /**************************************************************************************
     * PURCHASE METHODS
     */

    public void purchaseCoverIfNetwork(Cover cover, Activity activity)
    {
        // The type is set before the network check, so it is updated even when only the toast is
        // shown.
        mPurchaseType = PurchaseType.COVER;
        if (isNetworkAvailable())
        {
            handlePurchaseCover(cover, activity);
        }
        else
        {
            showToast(R.string.toast_no_internet_connection);
        }
    }

    protected boolean isNetworkAvailable()
    {
        return NetworkHelper.isNetworkAvailable();
    }

    private void handlePurchaseCover(final Cover cover, final Activity activity)
    {
        // The dialog appears only when PayPal is offered and the user has never chosen; after a
        // choice, later purchases go straight to the current helper.
        if (Branding.getBoolean("paypal_enabled") && !PreferencesHelper.isPaymentMethodChosen())
        {
            openChoosePaymentMethodDialog(cover, activity);
        }
        else
        {
            purchaseCover(cover, activity);
        }
    }

    protected void openChoosePaymentMethodDialog(final Cover cover, final Activity activity)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.choose_payment_message)
                .setTitle(R.string.choose_payment_title);

        // 1 = paypal, 0 = store
        builder.setPositiveButton(R.string.payment_method_paypal, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                handleChosenInAppBillingHelper(1, cover, activity);
            }
        });
        builder.setNegativeButton(R.string.payment_method_store, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                handleChosenInAppBillingHelper(0, cover, activity);
            }
        });
        // Closing the dialog without pressing a button stores nothing, so the next cover purchase
        // asks again.
        builder.show();
    }

    /**
     * Order matters: the preference is saved before the re-init so that initInAppBillingHelper
     * reads the new method, and the purchase then goes to the rebuilt mInstance, which may be a
     * different backend from this one.
     */
    private void handleChosenInAppBillingHelper(int chosenPaymentMethod, Cover cover, Activity activity)
    {
        setPreferences(chosenPaymentMethod);
        initInAppBillingHelper(); // re-init with the chosen payment method
        mInstance.purchaseCover(cover, activity);
    }

    private void setPreferences(int chosenPaymentMethod)
    {
        PreferencesHelper.setPaymentMethod(chosenPaymentMethod);
        PreferencesHelper.setPaymentMethodChosen(true);
    }

    protected abstract void purchaseCover(Cover cover, Activity activity);

    protected void showToast(int toastRes)
    {
        Toaster.toastShort(toastRes);
    }

    public void purchaseSubscriptionIfNetwork(SubscriptionType subscriptionType, Activity activity)
    {
        mPurchaseType = PurchaseType.SUBSCRIPTION;
        if (isNetworkAvailable())
        {
            purchaseSubscription(subscriptionType, activity);
        }
        else
        {
            showToast(R.string.toast_no_internet_connection);
        }
    }

    protected abstract void purchaseSubscription(SubscriptionType subscriptionType, Activity activity);

    /**
     * The receipt JSON is captured and forwarded in the success event; the reply body and reason
     * code are not inspected, so any response counts as success.
     */
    protected RequestListener<Reader> createPurchaseRequestListener(final String receiptJson)
    {
        return new RequestListener<Reader>()
        {
            @Override
            public void onResponse(Reader reply, int reason)
            {
                invokePurchaseSuccess(receiptJson);
                // The account refresh runs after the success event is posted; its outcome is only
                // logged.
                sendUpdateAccountRequest(createAccountListener());
                Log.i(LOG_TAG, ":: onResponse :: purchase was successful");
            }

            @Override
            public void onResponseFailed(Exception e)
            {
                invokePurchaseFailed();
                Log.e(LOG_TAG, ":: onResponseFailed :: purchase failed", e);
            }
        };
    }

    protected void invokePurchaseSuccess(String receiptJson)
    {
        EventBusProvider.getInstance().post(new PurchaseSuccessEvent(mPurchaseType, receiptJson));
    }

    protected void sendUpdateAccountRequest(AccountCreationListener listener)
    {
        AccountHelper.sendUpdateAccountRequest(listener);
    }

    protected void invokePurchaseFailed()
    {
        EventBusProvider.getInstance().post(new PurchaseFailedEvent());
    }

    /**
     * Both callbacks only log; a failed account update is not retried.
     */
    private AccountCreationListener createAccountListener()
    {
        return new AccountCreationListener()
        {
            @Override
            public void onAccountCreatedOrUpdated()
            {
                DebugLogger.i(" :: onAccountCreatedOrUpdated :: Account updated");
            }

            @Override
            public void onAccountCreationFailed()
            {
                DebugLogger.w(" :: onAccountCreatedOrUpdated :: Account update failed");
            }
        };
    }

    /**************************************************************************************
     * RESTORE
     */

    protected RequestListener<Reader> createRestoreRequestListener()
    {
        // A restore success refreshes the account and shows a toast; a failure shows a toast that
        // includes the exception message.
        return new RequestListener<Reader>()
        {
            @Override
            public void onResponse(Reader reply, int reason)
            {
                sendUpdateAccountRequest(createAccountListener());
                Toaster.toastLong(R.string.toast_restore_finished);
            }

            @Override
            public void onResponseFailed(Exception e)
            {
                Toaster.toastLong(R.string.toast_restore_failed, e.getMessage());
            }
        };
    }

    /**************************************************************************************
     * MISCELLANEOUS
     */

    public boolean isServiceConnected()
    {
        // Reports only whether a shared instance exists, whichever instance it is called on, not
        // the state of any billing service.
        return mInstance != null;
    }

    public void unbindServices()
    {
        // Clears the shared singleton, so the next getInstance builds and initializes a fresh
        // helper.
        mInstance = null;
    }
}
