/*
 * Builds one status-bar notification that opens an app screen when tapped. Each public method
 * wraps its target screen and data in an Intent: the main screen with a news message, or the web
 * view with a URL. sendInAppNotification wraps that Intent in a PendingIntent and builds the
 * notification with the app name as title. sendNotification then posts it. Every post uses
 * notification id 1 and request code 0, so a new notification replaces the one currently shown
 * instead of stacking.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;

public class NotificationCreator {
    public static void sendKioskNewsNotification(Context context, String message) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_key_push_message_news", message);
        // If MainActivity is already running, the activities above it are cleared. The existing
        // instance then receives this intent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        sendInAppNotification(context, message, intent);
    }

    private static void sendInAppNotification(Context context, String contentText, Intent intent) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(
                context,
                context.getString(R.string.app_name),
                contentText);

        // FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent with request code 0 and
        // creates a new one, so a tap delivers the latest extras rather than stale ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);
        sendNotification(context, notificationBuilder.build());
    }

    private static NotificationCompat.Builder getNotificationBuilder(
            Context context, String contentTitle, String contentText) {

        return new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(Utils.isDeviceVersionAboveKitkat() ? R.drawable.ic_stat_notify_material : R.drawable.ic_stat_notify)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    private static void sendNotification(Context context, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 makes each notification replace the previous one.
        notificationManager.notify(1, notification);
    }

    public static void sendInternalBrowserNotification(Context context, String contentText, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("intent_key_url", url);
        sendInAppNotification(context, contentText, intent);
    }
}
