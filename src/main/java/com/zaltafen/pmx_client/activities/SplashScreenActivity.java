/*
 * Shows the splash layout and, after clearing the ETag cache, either asks for location permission
 * and sets up location or goes straight to the account creation request. Every location,
 * permission, GPS and Play services outcome ends in handleCreateAccountRequestAndDismissWithDelay.
 * The account result and a background version migration each count down a shared latch of two. A
 * Timer task fires no earlier than two seconds after start, waits up to ten seconds on that latch,
 * loads API URLs, sends a ping, then either registers GCM or opens MainActivity and finishes.
 */
package com.zaltafen.pmx_client.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.GCMHelperListener;
import com.zaltafen.pmx_client.models.PingInformation;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GcmHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.VersionMigrator;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.pmx_client.utils.location.LocationListenerAdapter;
import com.zaltafen.pmx_client.views.CustomAlertDialog;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.ETagCache;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A simple activity class which shows SplashScreen
 */
public class SplashScreenActivity extends BaseActivity implements AccountCreationListener, GCMHelperListener {

    private static final String LOG_TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Minimum time in milliseconds the splash stays up, measured from mStartTime.
     */
    private static final long TIMEOUT_SPLASH_SCREEN = 2000;
    /**
     * One count-down comes from the account creation result and one from the version migration
     * result.
     */
    private static final int COUNT_DOWN_AMOUNT = 2;
    /**
     * Passed to the Play services error dialog so its result returns to onActivityResult.
     */
    private static final int REQUEST_CODE_PLAY_SERVICE_ERROR_DIALOG = 1001;

    /**
     * Wall-clock start time, set in onCreate before any path can schedule the dismiss.
     */
    private long mStartTime;
    /**
     * Shared between UI-side callbacks that count it down and the Timer thread that waits on it.
     */
    private CountDownLatch mCountDownLatch;
    /**
     * Set by a failed GCM registration; onResume then launches the main activity.
     */
    private boolean mDidGCMRegistrationFail;
    private PermissionHelper mPermissionHelper;
    private ImageView mSplashScreenImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        ETagCache.removeAllETags(); // Start with a fresh ETag cache

        initViews();
        // The latch must exist before the account request and migration start, because their
        // callbacks count it down.
        initCountDownLatch();
        initPermissionHelper();
        initStartTime();
        handleInitLocationManagerOrAccount();
        migrateInBackground();
    }

    private void initViews() {
        mSplashScreenImage = (ImageView) findViewById(R.id.splash_image_view);
    }

    private void initCountDownLatch() {
        mCountDownLatch = new CountDownLatch(COUNT_DOWN_AMOUNT);
    }

    private void initPermissionHelper() {
        mPermissionHelper = new PermissionHelper.Builder(this)
                .setExplanationDialogTitleResId(R.string.alert_dialog_gps_permission_title)
                .setExplanationDialogMessageResId(R.string.alert_dialog_gps_permission_message)
                .build();
    }

    private void initStartTime() {
        mStartTime = System.currentTimeMillis();
    }

    private void handleInitLocationManagerOrAccount() {
        // This branding flag alone decides whether location permission and location setup are
        // involved.
        if (Branding.getBoolean("gps_enabled")) {
            handleInitLocationManagerAndAccountIfPermissionGranted();
        } else {
            handleCreateAccountRequestAndDismissWithDelay();
        }
    }

    /**
     * When granted, continues into location setup; when denied, shows a toast and skips location
     * entirely.
     */
    private void handleInitLocationManagerAndAccountIfPermissionGranted() {
        // It's from PermissionHelper to ask to location permission, not create account request.
        mPermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionHelper.Listener() {

            @Override
            public void onPermissionGranted() {
                handleInitLocationManagerAndAccount();
            }

            @Override
            public void onPermissionDenied() {
                Toaster.toastLong(R.string.toast_gps_permission_denied);
                // Don't ask to turn on the gps when permission not granted and just continue without location.
                handleCreateAccountRequestAndDismissWithDelay();
            }
        });
    }

    private void handleInitLocationManagerAndAccount() {
        // Amazon builds skip the Google Play services availability check.
        if (Branding.isAmazonAppStore()) initLocationHelperAndAccount();
        else handleInitLocationManagerAndAccountForGoogle();
    }

    private void handleInitLocationManagerAndAccountForGoogle() {
        // Any code other than SUCCESS goes to the error dialog, whose outcomes all continue to the
        // account request.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode == ConnectionResult.SUCCESS) {
            initLocationHelperAndAccount();
        } else {
            showGooglePlayServicesErrorDialog(errorCode);
        }
    }

    private void initLocationHelperAndAccount() {
        // Both callbacks unregister the listener first, so later location events cannot restart
        // the account flow.
        LocationHelper.getInstance().initLocationService(new LocationListenerAdapter() {

            @Override
            public void onConnected(boolean gpsEnabled) {
                LocationHelper.getInstance().removeListener(this);
                handleLocationHelperConnected(gpsEnabled);
            }

            @Override
            public void onConnectionFailed(String message) {
                LocationHelper.getInstance().removeListener(this);
                Toaster.toastLong(message);
                // A failed connection is treated like GPS being off, so the enable-GPS dialog is
                // shown.
                handleLocationHelperConnected(false);
            }
        });
    }

    private void handleLocationHelperConnected(boolean gpsEnabled) {
        if (gpsEnabled) {
            handleCreateAccountRequestAndDismissWithDelay();
        } else {
            showEnableGPSDialog();
        }
    }

    /**
     * This activity is the account listener, so either account result counts down the latch; the
     * timer is scheduled right away and runs alongside the request.
     */
    private void handleCreateAccountRequestAndDismissWithDelay() {
        AccountHelper.handleCreateAccountRequest(this, this);
        dismissSplashScreenWithDelay();
    }

    private void dismissSplashScreenWithDelay() {
        long currentExecutionTime = System.currentTimeMillis();
        // For example, 500 ms after start this gives 2000 - 500 = 1500 ms; at 2500 ms it gives
        // -500, which the next line clamps to 0, since Timer.schedule rejects a negative delay.
        long leftTimeToTimeout = TIMEOUT_SPLASH_SCREEN - (currentExecutionTime - mStartTime);
        long safeTimeToTimeout = Math.max(leftTimeToTimeout, 0);
        // The task runs on the Timer's own thread, so waiting on the latch does not block the UI
        // thread.
        Timer timedActivityLaunch = new Timer();
        timedActivityLaunch.schedule(createTimedActivityLauncherTask(), safeTimeToTimeout);
    }

    private TimerTask createTimedActivityLauncherTask() {
        return new TimerTask() {

            @Override
            public void run() {
                // Blocks until both count-downs arrive or the wait times out, then continues in
                // either case.
                waitForCountDowns();
                handleLaunchMainActivity();
            }
        };
    }

    private void waitForCountDowns() {
        try {
            // The boolean result is ignored, so a ten-second timeout proceeds exactly like a
            // completed count-down.
            mCountDownLatch.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, ":: waitForCountDowns ::", e);
        }
    }

    private void handleLaunchMainActivity() {
        // URLs are loaded from preferences before the ping is attempted; errors in either step are
        // only reported and do not stop the launch.
        setApiUrls();
        trySendPingToServerIfPossible();
        registerGcmOrLaunchMainActivity();
    }

    private void setApiUrls() {
        try {
            ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void trySendPingToServerIfPossible() {
        try {
            ServerHelper.sendPingInformationToServerIfAuthTokenAvailable(PingInformation.getAsJsonFromForeground());
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, ":: trySendPingToServerIfPossible ::", e);
        }
    }

    /**
     * Builds from other stores, and Google Play builds without network, open the main activity
     * directly.
     */
    private void registerGcmOrLaunchMainActivity() {
        // GCM should be registered only for apps launched on Google Play
        if (Branding.isGoogleAppStore() && NetworkHelper.isNetworkAvailable()) registerGcm();
        else launchMainActivity();
    }

    private void registerGcm() {
        // Posted to the UI thread because this is reached from the Timer thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The activity serves as both context and listener: success launches the main
                // activity, failure only sets a flag.
                new GcmHelper(SplashScreenActivity.this).handleRegisterGcm(SplashScreenActivity.this);
            }
        });
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Together with finish below, this keeps the splash screen out of the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showEnableGPSDialog() {
        DialogHelper.showAlertDialog(
                this,
                R.string.alert_dialog_enable_gps_title,
                R.string.alert_dialog_enable_gps_message,
                R.string.go_to_settings,
                R.string.no_thanks,
                createEnableGPSDialogOnClickListener(),
                createEnableGPSDialogOnDismissListener());
    }

    @NonNull
    private DialogInterface.OnClickListener createEnableGPSDialogOnClickListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button opens GPS settings; any other button continues without
                // GPS.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ActivityLauncher.launchGpsSettings(SplashScreenActivity.this);
                } else {
                    handleCreateAccountRequestAndDismissWithDelay();
                }
            }
        };
    }

    /**
     * Dismissing the dialog also continues to the account request.
     */
    private CustomAlertDialog.OnDismissListener createEnableGPSDialogOnDismissListener() {
        return new CustomAlertDialog.OnDismissListener() {

            @Override
            public void onDismiss() {
                handleCreateAccountRequestAndDismissWithDelay();
            }
        };
    }

    private void showGooglePlayServicesErrorDialog(int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, REQUEST_CODE_PLAY_SERVICE_ERROR_DIALOG);
        // With no dialog available for this code, the flow continues at once instead of stalling.
        if (errorDialog == null) {
            handleCreateAccountRequestAndDismissWithDelay();
            return;
        }
        // Cancelling the dialog continues the flow just as a returned result does.
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                handleCreateAccountRequestAndDismissWithDelay();
            }
        });
        errorDialog.show();
    }

    private void migrateInBackground() {
        // Failure counts down too, so a failed migration does not hold the launch until the
        // ten-second timeout.
        VersionMigrator.migrateInBackground(this, new AutomaticInvokerTaskListener<Void>() {

            @Override
            public void onTaskFinished(Void result) {
                mCountDownLatch.countDown();
            }

            @Override
            public void onTaskFailed(Exception exception) {
                super.onTaskFailed(exception);
                mCountDownLatch.countDown();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        logFlurryEventOpenApplication();
    }

    private void logFlurryEventOpenApplication() {
        FlurryHelper.logEvent("open_application");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A failed GCM registration only sets the flag, so the main activity opens on the next
        // resume.
        if (mDidGCMRegistrationFail) launchMainActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes continue to the account request whatever the result code is.
        if (requestCode == 1000) {
            handleCreateAccountRequestAndDismissWithDelay();
        } else if (requestCode == REQUEST_CODE_PLAY_SERVICE_ERROR_DIALOG) {
            handleCreateAccountRequestAndDismissWithDelay();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so PermissionHelper can call the granted or denied listener set up earlier.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the splash image drawable along with the activity.
        mSplashScreenImage.setImageDrawable(null);
        mSplashScreenImage.destroyDrawingCache();
    }

    @Override
    public void onAccountCreatedOrUpdated() {
        // Counts as one of the two count-downs the launch waits for.
        mCountDownLatch.countDown();
    }

    @Override
    public void onAccountCreationFailed() {
        // A failed account creation still counts down, so the launch is not blocked.
        mCountDownLatch.countDown();
    }

    @Override
    public void onGCMRegistrationFinished() {
        // The main activity is opened only once registration has finished.
        launchMainActivity();
    }

    @Override
    public void onGCMRegistrationFailed() {
        mDidGCMRegistrationFail = true;
    }
}
