/*
 * Stand-in for Google Play's in-app billing service interface (com.android.vending.billing
 * .IInAppBillingService, the v3 AIDL interface that apps copy from Google and that no registry serves),
 * written from this app's calls (utils/inappbilling/GoogleIabServiceHelper): the requests the app makes,
 * answered with Bundles and response codes.
 *
 * How the app reaches a service: GoogleIabServiceHelper binds as an app does, with the action
 * com.android.vending.billing.InAppBillingService.BIND and the package com.android.vending, and turns
 * the binder it gets into this interface with Stub.asInterface. The IPC proxy that would talk to the Play
 * Store app is not written, so asInterface answers with a binder's own in-process IInAppBillingService
 * where it has one, and with FakeBillingService (the unpaid stand-in) for any other binder or none.
 * Under Robolectric, bindService answers true and hands onServiceConnected a null binder, so the app gets
 * FakeBillingService. A test may instead bind another IInAppBillingService.Stub of its own.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** @return a response code: 0 (OK) if the item type ("inapp" or "subs") is supported */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * @param skusBundle holds the skus asked about under "ITEM_ID_LIST"
     * @return "RESPONSE_CODE" and, if OK, "DETAILS_LIST": one JSON object per sku (productId, type, price...)
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** @return "RESPONSE_CODE" and, if OK, "BUY_INTENT": the PendingIntent of the purchase screen */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * @return "RESPONSE_CODE" and, if OK, the owned items: "INAPP_PURCHASE_ITEM_LIST" (skus),
     * "INAPP_PURCHASE_DATA_LIST" (purchase JSON), "INAPP_DATA_SIGNATURE_LIST" and, if there are more,
     * "INAPP_CONTINUATION_TOKEN"
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** The service side: a Binder that is an IInAppBillingService. */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return FakeBillingService.getInstance();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
