/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.PurchasingService, not served by any
 * registry), written from this app's calls. It reaches no store: FakeAmazonAppstore answers, unpaid
 * unless a test said otherwise. As with the real service, every request returns at once and its answer
 * reaches the registered listener later, on the main thread.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    private static final String LOG_TAG = PurchasingService.class.getSimpleName();

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static volatile PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static void getUserData() {
        final UserDataResponse response = FakeAmazonAppstore.answerUserData(newRequestId());
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(response);
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        final ProductDataResponse response = FakeAmazonAppstore.answerProductData(newRequestId(), skus);
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(response);
            }
        });
    }

    public static void purchase(String sku) {
        final PurchaseResponse response = FakeAmazonAppstore.answerPurchase(newRequestId(), sku);
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
    }

    /**
     * @param reset true to get all of the user's purchases, not only those since the last call
     */
    public static void getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = FakeAmazonAppstore.answerPurchaseUpdates(newRequestId());
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static void deliver(final Runnable answer) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sListener == null) {
                    Log.w(LOG_TAG, ":: deliver :: no listener registered");
                } else {
                    answer.run();
                }
            }
        });
    }
}
