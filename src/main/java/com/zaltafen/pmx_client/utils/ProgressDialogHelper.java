/*
 * Shows one shared progress dialog with the please_wait message and dismisses it later. It is held
 * in a static field, so show, dismiss and isShowing all act on the same dialog. Failures are
 * logged instead of thrown.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.CustomProgressDialog;

public class ProgressDialogHelper {

    private static final String LOG_TAG = ProgressDialogHelper.class.getSimpleName();

    private static CustomProgressDialog mDialog;

    public static void show(Context context, boolean isCancelable) {
        tryShow(context, isCancelable);
    }

    private static void tryShow(Context context, boolean isCancelable) {
        try {
            // A new dialog is built only when none exists or the last one stopped showing, so
            // repeated show calls while one is visible do nothing.
            if (mDialog == null || !mDialog.isShowing()) {
                mDialog = new CustomProgressDialog(context);
                mDialog.setMessage(context.getString(R.string.please_wait));
                mDialog.setCancelable(isCancelable);
                mDialog.show();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: tryShow ::", ex);
        }
    }

    public static void dismiss() {
        try {
            tryDismiss();
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: dismiss ::", ex);
        }
    }

    private static void tryDismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public static boolean isShowing() {
        return mDialog == null ? false : mDialog.isShowing();
    }

}
