/*
 * Backend that sells covers by SMS: a cover purchase opens SMSPaymentDialog, which handles the
 * whole exchange, while subscriptions and restore do nothing and subscription lookup returns an
 * empty list.
 */
package com.zaltafen.pmx_client.utils.inappbilling.viasms;

import android.app.Activity;
import android.content.Context;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;

import java.util.ArrayList;
import java.util.List;

public class SMSInAppBillingHelper extends InAppBillingHelper
{
    public SMSInAppBillingHelper(Context context)
    {
        super(context);
    }

    @Override
    public void initInAppBilling()
    {
        // Nothing to initialize
    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity)
    {
        // The dialog owns the request, the SMS sending and the polling; this method returns as
        // soon as it is shown.
        new SMSPaymentDialog(activity, cover).show();
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity)
    {
        // Subscriptions are not purchased via SMS
    }

    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> sentSubscriptionTypes)
    {
        return new ArrayList<>();
    }

    @Override
    public String getEditionPrice(String productId) throws Exception
    {
        // productId must be a numeric cover id; Long.valueOf throws NumberFormatException
        // otherwise, and the price comes from the locally stored cover's price and currency.
        Cover cover = DatabaseHelper.getCover(Long.valueOf(productId));
        return Utils.formatPrice(cover.mPrice, cover.mCurrency);
    }

    @Override
    public void handleRestorePurchases()
    {
        // Nothing to restore
    }
}
