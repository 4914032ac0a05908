/*
 * Drives push-message registration for an activity: handleRegisterGcm first checks that Google
 * Play Services is available. It then either reports an already saved registration id as finished
 * or starts a background GcmRegistrationTask, whose callbacks come back to this object. A task
 * result is posted to the server before the listener hears of completion, while a failed task or
 * missing Play Services reports failure instead. The context stored by handleRegisterGcm is shared
 * by the availability check, the saved-id check and the background task, so that method must run
 * before any of them.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zaltafen.pmx_client.listener.GCMHelperListener;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.GcmRegistrationTask;
import com.zaltafen.server.communication.tools.DebugLogger;

/**
 * Acts as the listener of the registration task it starts, receiving either onTaskFinished or
 * onTaskFailed.
 */
public class GcmHelper implements BaseTask.TaskListener<String> {

    private static final String LOG_TAG = GcmHelper.class.getSimpleName();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Context mContext;
    /**
     * May be null, and each callback checks for that before use; setListener can replace it at any
     * time.
     */
    private GCMHelperListener mListener;

    public GcmHelper(GCMHelperListener listener) {
        mListener = listener;
    }

    public void setListener(GCMHelperListener listener) {
        mListener = listener;
    }

    public void handleRegisterGcm(Activity activity) {
        // Stored before the check because checkPlayServices reads mContext, not its argument.
        mContext = activity;

        if (checkPlayServices(activity)) {
            registerGcmIfNotRegistered();
        } else {
            Log.w(LOG_TAG, "Google GCM not found");
        }
    }

    /**
     * @return true if Google Play Services are available, otherwise false
     */
    private boolean checkPlayServices(Activity activity) {
        boolean isPlayServicesAvailable = true;

        /* Getting the service availability result */
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            isPlayServicesAvailable = false;
            // Failure is reported to the listener first, so the listener hears of it even when the
            // dialog cannot be shown.
            tryToRecoverWithErrorDialog(resultCode, activity);
        }

        return isPlayServicesAvailable;
    }

    private void tryToRecoverWithErrorDialog(int resultCode, Activity activity) {
        // Exceptions from building or showing the dialog are logged and swallowed, so this path
        // never throws out of handleRegisterGcm.
        try {
            recoverWithErrorDialog(resultCode, activity);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryToRecoverWithErrorDialog ::", e);
        }
    }

    private void recoverWithErrorDialog(int resultCode, Activity activity) {
        invokeRegistrationFailed();

        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            // Recoverable error codes get the Play Services dialog; any other code closes the
            // activity.
            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Log.i(LOG_TAG, "This device is not supported.");
            activity.finish();
        }
    }

    private void invokeRegistrationFailed() {
        if (mListener != null) {
            mListener.onGCMRegistrationFailed();
        }
    }

    /**
     * If GCM is not registered on the device then get registrationId only if is not already saved
     * in shared prefs, otherwise you have already everything.
     */
    private void registerGcmIfNotRegistered() {
        if (isNotRegistered()) {
            registerInBackground();
        } else {
            invokeRegistrationFinished();
        }
    }

    private boolean isNotRegistered() {
        // True both when no id is saved and when the app was updated since, because
        // getRegistrationId returns "" in both cases.
        return TextUtils.isEmpty(getRegistrationId());
    }

    /**
     * @return registrationId if not empty (empty string if not saved or application version changed)
     */
    private String getRegistrationId() {
        String registrationId = PreferencesHelper.getGcmRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            Log.w(LOG_TAG, "GCM registrationId is empty.");
            registrationId = "";
        } else if (Utils.isApplicationUpdated(mContext)) {
            Log.w(LOG_TAG, "App version changed.");
            registrationId = "";
        }

        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously. <br/>
     * <b>Note:</b> Google Play Services must be installed.
     */
    private void registerInBackground() {
        Utils.executeBackgroundTask(new GcmRegistrationTask(mContext, this));
    }

    @Override
    public void onTaskFinished(String registrationId) {
        DebugLogger.d("GCM Registration ID = " + registrationId);
        /* Post this registration Id to server. */
        Utils.postGCMRegistrationIdToServer(mContext, registrationId);
        invokeRegistrationFinished();
    }

    private void invokeRegistrationFinished() {
        if (mListener != null) {
            mListener.onGCMRegistrationFinished();
        }
    }

    @Override
    public void onTaskFailed(Exception error) {
        Log.e(LOG_TAG, "GCM Registration Id server request failed " + error);
        invokeRegistrationFailed();
    }

}
