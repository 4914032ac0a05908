/*
 * Checks one runtime permission at a time and reports the outcome to a Listener. checkPermission
 * stores the listener and reports a grant at once if the permission is already held. Otherwise it
 * may show an explanation dialog, then requests the permission through the fragment when one was
 * given, or else the activity. The host must forward its onRequestPermissionsResult to this
 * helper, which matches the request code before calling the listener. Instances are configured
 * through Builder.
 */
package com.zaltafen.pmx_client.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.zaltafen.pmx_client.R;

public class PermissionHelper {
    public static final int REQUEST_CODE_DEFAULT = 0;
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 1;
    public static final int REQUEST_CODE_SEND_SMS = 2;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 3;

    private Activity mActivity;
    private Fragment mFragment;
    /**
     * Sent with every request. Results carrying any other code are ignored, so helpers sharing one
     * host need distinct codes.
     */
    private int mRequestCode = REQUEST_CODE_DEFAULT;
    /**
     * A value of zero here or in the message id turns the explanation dialog off.
     */
    private int mExplanationDialogTitleResId;
    private int mExplanationDialogMessageResId;
    private Listener mListener;

    public void checkPermission(String permission, Listener listener) {
        // Each call replaces the listener, so a pending result goes to the listener of the latest
        // call.
        mListener = listener;
        if (isPermissionGranted(permission)) {
            invokePermissionGranted();
        } else {
            handleRequestPermission(permission);
        }
    }

    public boolean isPermissionGranted(String permission) {
        return isPermissionGranted(mActivity, permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isPermissionGranted(Context context, String permission) {
        // Before Marshmallow, permissions are granted at install time, so the check is skipped and
        // the result is true.
        return Utils.isDeviceVersionBelowMarshmallow()
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void invokePermissionGranted() {
        if (mListener != null) {
            mListener.onPermissionGranted();
        }
    }

    private void handleRequestPermission(final String permission) {
        if (shouldShowExplanationDialog(permission)) {
            showPermissionExplanationDialog(permission);
        } else {
            requestPermission(permission);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowExplanationDialog(String permission) {
        // The rationale flag is true after the user has denied the permission once without
        // choosing not to be asked again. The dialog also needs both resource ids set.
        return mActivity.shouldShowRequestPermissionRationale(permission)
                && mExplanationDialogTitleResId != 0
                && mExplanationDialogMessageResId != 0;
    }

    private void showPermissionExplanationDialog(final String permission) {
        DialogHelper.showSingleAlertDialog(
                mActivity,
                R.string.got_it,
                mExplanationDialogTitleResId,
                mExplanationDialogMessageResId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The system request is made only after the user dismisses the explanation
                        // with the button.
                        requestPermission(permission);
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission(String permission) {
        // A fragment request delivers its result to the fragment's callback, and an activity
        // request to the activity's. The matching host must forward it.
        if (mFragment == null) {
            mActivity.requestPermissions(new String[]{permission}, mRequestCode);
        } else {
            mFragment.requestPermissions(new String[]{permission}, mRequestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == mRequestCode) {
            // An empty result means the request was cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                invokePermissionGranted();
            } else {
                invokePermissionDenied();
            }
        }
    }

    private void invokePermissionDenied() {
        if (mListener != null) {
            mListener.onPermissionDenied();
        }
    }

    /**
     * Collects the helper's settings. A request code left unset stays 0, the same as
     * REQUEST_CODE_DEFAULT.
     */
    public static class Builder {
        private Activity mActivity;
        private Fragment mFragment;
        private int mRequestCode;
        private int mExplanationDialogTitleResId;
        private int mExplanationDialogMessageResId;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder(Fragment fragment) {
            // The activity is read now, so the fragment should already be attached when the
            // builder is created.
            mActivity = fragment.getActivity();
            mFragment = fragment;
        }

        public Builder setRequestCode(int requestCode) {
            this.mRequestCode = requestCode;
            return this;
        }

        public Builder setExplanationDialogTitleResId(int resId) {
            this.mExplanationDialogTitleResId = resId;
            return this;
        }

        public Builder setExplanationDialogMessageResId(int resId) {
            this.mExplanationDialogMessageResId = resId;
            return this;
        }

        /**
         * Copies every collected setting into a new helper. Later builder changes do not affect
         * helpers already built.
         */
        public PermissionHelper build() {
            PermissionHelper permissionHelper = new PermissionHelper();
            permissionHelper.mActivity = mActivity;
            permissionHelper.mFragment = mFragment;
            permissionHelper.mRequestCode = mRequestCode;
            permissionHelper.mExplanationDialogTitleResId = mExplanationDialogTitleResId;
            permissionHelper.mExplanationDialogMessageResId = mExplanationDialogMessageResId;
            return permissionHelper;
        }
    }

    /**
     * After a check or a request result with the matching code, exactly one of these callbacks
     * runs, provided a listener was given.
     */
    public interface Listener {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
