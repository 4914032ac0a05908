/*
 * setAlarm registers a daily repeating broadcast to this receiver, and each delivery starts
 * PingServerService.
 */
package com.zaltafen.pmx_client.utils.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Wakes up once a day to let the {@link PingServerService} send the ping information.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final long INTERVAL = AlarmManager.INTERVAL_DAY;

    public static void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first delivery comes one day from now, then one each day. Inexact repeating lets the
        // system shift and batch deliveries, and ELAPSED_REALTIME does not wake a sleeping device
        // but fires when it next wakes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, getAlarmIntent(context));
    }

    private static PendingIntent getAlarmIntent(Context context) {
        // The same request code and intent give the same PendingIntent each time, so calling
        // setAlarm again replaces the earlier alarm instead of adding one.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PingServerService.class));
    }
}
