/*
 * Logs how many milliseconds passed between a start and a stop call. Its name and start time are
 * static and shared, so only one measurement can run at a time, and a new start overwrites the one
 * before it.
 */
package com.zaltafen.pmx_client.utils;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class TimeKeeper {

    private static final String LOG_TAG = "TimeKeeper";

    private static String mKeeperName;

    private static long mStartTime;

    public static void startTimeKeeping(String keeperName) {
        mKeeperName = keeperName;
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Must follow startTimeKeeping; without it mStartTime is 0, so the logged value is the full
     * epoch time.
     */
    public static void stopTimeKeeping() {
        print(System.currentTimeMillis());
    }

    private static void print(long stopTime) {
        StringBuilder builder = new StringBuilder();
        builder.append(mKeeperName).append(" needs: ");
        // Converting milliseconds to milliseconds changes nothing, so the raw difference is
        // logged.
        builder.append(TimeUnit.MILLISECONDS.toMillis(stopTime - mStartTime)).append("ms");

        Log.d(LOG_TAG, ":: TimeKeeper :: " + builder.toString());
    }

}
