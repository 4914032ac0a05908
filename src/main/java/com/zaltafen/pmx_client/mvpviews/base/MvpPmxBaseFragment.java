/*
 * Base fragment for Mosby MVP views that keeps the host activity as a Context and shows toasts
 * only while the fragment is added. Progress dialog, event bus and fragment replacement calls are
 * forwarded to shared helpers. mContext is set in onAttach, so the dialog methods that use it must
 * run after attachment.
 */
package com.zaltafen.pmx_client.mvpviews.base;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;

public abstract class MvpPmxBaseFragment<V extends MvpView, P extends MvpPresenter<V>> extends
        MvpFragment<V, P> {

    /**
     * Host activity captured in onAttach; it is null before the first attach, and this class never
     * clears it.
     */
    protected Context mContext;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    public void onRestart() { // do nothing by default
    }

    protected void toastLong(final String message) {
        // The isAdded check drops the toast when the fragment is not attached, for example when an
        // async result arrives after the screen was left.
        if (isAdded()) {
            Toaster.toastLong(message);
        }
    }

    /**
     * Shows a string resource formatted with the optional arguments, which may be null.
     */
    protected void toastLong(final int stringRes, final @Nullable Object... formatArgsRes) {
        if (isAdded()) {
            Toaster.toastLong(stringRes, formatArgsRes);
        }
    }

    protected void toastShort(final String message) {
        if (isAdded()) {
            Toaster.toastShort(message);
        }
    }

    protected void toastShort(final int stringRes, final @Nullable Object... formatArgsRes) {
        if (isAdded()) {
            Toaster.toastShort(stringRes, formatArgsRes);
        }
    }

    protected void showProgressDialog() {
        // Uses mContext rather than getActivity, so a call before onAttach passes null to the
        // helper.
        ProgressDialogHelper.show(mContext, false);
    }

    /**
     * The true flag lets the user cancel the dialog.
     */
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
            // Failures are logged with the subclass name and swallowed, so the fragment keeps
            // working without event delivery.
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

    protected void replaceFragment(final int frameId, final Fragment fragment) {
        // Uses the fragment manager the fragment is attached to, not the child manager, so frameId
        // must be a container in the activity layout; commit runs later and throws if the state
        // was already saved.
        getFragmentManager().beginTransaction().replace(frameId, fragment).commit();
    }
}
