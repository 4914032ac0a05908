/*
 * Moves a web page's full-screen view into a full-screen dialog and tells the web view when it
 * goes away, whether the page ends it or the user dismisses the dialog. mFullscreenDialog is
 * non-null only while a view is shown.
 */
package com.zaltafen.pmx_client.utils.reader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Shows the full screen view a widget's web page asks for (e.g. a video in full screen) in a
 * full screen dialog.
 */
public class WidgetWebChromeClient extends WebChromeClient {

    private final Context mContext;

    private Dialog mFullscreenDialog;

    private CustomViewCallback mCustomViewCallback;

    public WidgetWebChromeClient(Context context) {
        mContext = context;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one is shown is declined at once.
        if (mFullscreenDialog != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomViewCallback = callback;
        mFullscreenDialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mFullscreenDialog.setContentView(view);
        mFullscreenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onHideCustomView();
            }
        });
        mFullscreenDialog.show();
    }

    @Override
    public void onHideCustomView() {
        if (mFullscreenDialog != null) {
            Dialog dialog = mFullscreenDialog;
            // Cleared before dismiss because dismiss fires the listener, which calls this method
            // again. The null field turns that call into a no-op, so the callback is told only
            // once.
            mFullscreenDialog = null;
            dialog.dismiss();
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }
}
