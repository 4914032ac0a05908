/*
 * Handles push-message intents delivered through Google Cloud Messaging. onHandleIntent reads the
 * intent's extras and asks GoogleCloudMessaging for the message type. Send errors, server-side
 * deletions and ordinary messages each become a news notification through NotificationCreator.
 * Whatever the type or extras, the intent is always handed to
 * GcmBroadcastReceiver.completeWakefulIntent at the end.
 */
package com.zaltafen.pmx_client;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GcmBroadcastReceiver;
import com.zaltafen.pmx_client.utils.NotificationCreator;

public class GCMIntentService extends IntentService {

	private static final String LOG_TAG = GCMIntentService.class.getSimpleName();

	private static final String INTENT_KEY_MESSAGE = "message";

	public GCMIntentService() {
		// IntentService's constructor takes the name of its worker thread, and here that name is
		// the branding value "gcm_sender_id".
		super(Branding.getString("gcm_sender_id"));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// Intents with null or empty extras produce no notification, but they still reach
		// completeWakefulIntent below.
		if (extras != null && !extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				NotificationCreator.sendKioskNewsNotification(getBaseContext(), "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				NotificationCreator.sendKioskNewsNotification(getBaseContext(), "Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// For an ordinary message only the "message" extra becomes the notification text;
				// it is null when that key is absent.
				String message = extras.getString(INTENT_KEY_MESSAGE);
				NotificationCreator.sendKioskNewsNotification(getBaseContext(), message);
				Log.i(LOG_TAG, "Received: " + extras.toString());
			}
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
