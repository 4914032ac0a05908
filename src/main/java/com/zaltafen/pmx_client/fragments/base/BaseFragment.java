/*
 * Gives fragments shared helpers for toasts, a progress dialog, event bus registration and
 * swapping child fragments. The context is saved in onAttach, so the dialog helpers need the
 * fragment attached first. Toasts are dropped once the fragment is no longer added. Event bus
 * failures are logged rather than thrown.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;

public class BaseFragment extends Fragment {
    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Saved for the progress dialog helper; it stays null until onAttach runs.
        mContext = activity;
    }

    protected void toastLong(String text) {
        // isAdded skips the toast when the fragment is detached, such as from a late callback.
        if (isAdded()) {
            Toaster.toastLong(text);
        }
    }

    protected void toastLong(int resId, Object... args) {
        if (isAdded()) {
            Toaster.toastLong(resId, args);
        }
    }

    protected void toastShort(String text) {
        if (isAdded()) {
            Toaster.toastShort(text);
        }
    }

    protected void toastShort(int resId, Object... args) {
        if (isAdded()) {
            Toaster.toastShort(resId, args);
        }
    }

    protected void showProgressDialog() {
        ProgressDialogHelper.show(mContext, false);
    }

    protected void showCancelableProgressDialog() {
        ProgressDialogHelper.show(mContext, true);
    }

    protected void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    protected boolean isProgressDialogShowing() {
        return ProgressDialogHelper.isShowing();
    }

    protected void tryRegisterEventBus() {
        try {
            // Any exception here is logged and swallowed, so callers need not check registration
            // state first.
            EventBusProvider.getInstance().register(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryRegisterEventBus ::", e);
        }
    }

    protected void tryUnregisterEventBus() {
        try {
            EventBusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryUnregisterEventBus ::", e);
        }
    }

    protected void replaceFragment(int frameLayoutId, Fragment fragment) {
        // The child manager needs the frame id to be in this fragment's own layout, and commit
        // runs the swap later, not at once.
        getChildFragmentManager().beginTransaction().replace(frameLayoutId, fragment).commit();
    }
}
