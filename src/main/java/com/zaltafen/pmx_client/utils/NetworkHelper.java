/*
 * Answers connectivity questions through the application-wide ConnectivityManager: whether the
 * active network is connected and whether a Wi-Fi network is connected. Both return false rather
 * than throwing when the manager or the network info is missing.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;

/**
 * This class is responsible for Network related work.
 */
public class NetworkHelper {

    private static final String LOG_TAG = NetworkHelper.class.getSimpleName();

    public static final int TIMEOUT_URL_CONNECTION = 100000;

    /**
     * @return true if the device is connected to the Network
     */
    public static boolean isNetworkAvailable() {
        try {
            // A missing manager or active network makes getActiveNetworkInfo throw, and the catch
            // turns that, or any other failure, into false.
            return getActiveNetworkInfo().isConnected();
        } catch (Exception e) {
            Log.w(LOG_TAG, ":: isNetworkAvailable ::" + e.getMessage());
            return false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo() throws Exception {
        ConnectivityManager cm =
                (ConnectivityManager) PMXApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork;
            }
        }

        // Throwing instead of returning null lets isNetworkAvailable handle both missing cases
        // through its single catch.
        throw new Exception("ConnectivityManager or NetworkInfo is null");
    }

    public static boolean isConnectedToWifi() {
        ConnectivityManager cm = (ConnectivityManager) PMXApplication.getInstance().getSystemService(Context
                .CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        // Asks about the Wi-Fi network specifically, so this is false while only another network
        // type is connected.
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifiInfo != null && wifiInfo.isConnected();
    }
}
