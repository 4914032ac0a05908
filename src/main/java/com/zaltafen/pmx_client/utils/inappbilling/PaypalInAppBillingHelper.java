/*
 * PayPal backend, selected when branding enables PayPal and the user chose it; its operations log
 * and show a toast, and getValidSubscriptionInfos returns an empty list.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;

import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class PaypalInAppBillingHelper extends InAppBillingHelper
{
    public PaypalInAppBillingHelper(Context context)
    {
        super(context);
    }

    @Override
    public void initInAppBilling()
    {
        DebugLogger.d(":: PaypalInAppBillingHelper initInAppBilling ::");
    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity)
    {
        DebugLogger.d(":: PaypalInAppBillingHelper purchaseCover ::");
        Toaster.toastLong("Purchasing cover with paypal is not implemented yet");
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity)
    {
        DebugLogger.d(":: PaypalInAppBillingHelper purchaseSubscription ::");
        Toaster.toastLong("Purchasing subscription with paypal is not implemented yet");
    }

    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> sentSubscriptionTypes)
    {
        // A new empty list is returned each time, so callers see no valid subscriptions from this
        // backend.
        return new ArrayList<>();
    }

    @Override
    public String getEditionPrice(String productId) throws Exception
    {
        DebugLogger.d(":: PaypalInAppBillingHelper getEditionPrice ::");
        Toaster.toastLong("Get edition price with paypal is not implemented yet");
        return null;
    }

    @Override
    public void handleRestorePurchases()
    {
        DebugLogger.d(":: PaypalInAppBillingHelper handleRestorePurchases ::");
        Toaster.toastLong("Restoring purchases with paypal is not implemented yet");
    }
}
