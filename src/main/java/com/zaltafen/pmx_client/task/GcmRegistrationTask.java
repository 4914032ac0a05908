/*
 * Registers the device with Google Cloud Messaging in the background using the sender id from
 * branding, and returns the registration token through BaseTask's listener flow.
 */
package com.zaltafen.pmx_client.task;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltafen.pmx_client.utils.Branding;

import java.io.IOException;

public class GcmRegistrationTask extends BaseTask<Void, Void, String> {

    private static final String LOG_TAG = GcmRegistrationTask.class.getSimpleName();

    private Context mContext;

    public GcmRegistrationTask(Context context, TaskListener<String> listener) {
        super(listener);
        mContext = context;
        if (listener != null) {
            mListener = listener;
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // On IOException the empty string is returned with mException set, so the listener gets
        // onTaskFailed rather than this value.
        String gcmRegistrationToken = "";
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
            // The sender id is read from the branding key "gcm_sender_id".
            final String senderId = Branding.getString("gcm_sender_id");
            gcmRegistrationToken = gcm.register(senderId);
        } catch (IOException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            mException = ex;
        }
        return gcmRegistrationToken;
    }
}
