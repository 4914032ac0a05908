/*
 * Loads the widget's local index.html into the WebView supplied by BaseWebViewWidgetActivity,
 * giving it this activity's layout and WebView ids. A load failure is logged and shown as a short
 * toast without closing the activity.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Toaster;

/**
 * An activity to display a WebView which loads the index file from the widget's local files
 *
 *
 */
public class WidgetActivity extends BaseWebViewWidgetActivity {

    private static final String LOG_TAG = WidgetActivity.class.getSimpleName();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_widget;
    }

    @Override
    protected int getWebViewResId() {
        return R.id.activity_widget_webview;
    }

    @Override
    protected void loadWidgetContent() {
        tryLoadWidgetUrl();
    }

    private void tryLoadWidgetUrl() {
        try {
            // The path is joined as is, so getLocalFilePath needs a trailing separator for
            // index.html to resolve inside the widget folder.
            mWebView.loadUrl(mWidget.getLocalFilePath() + "index.html");
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryLoadWidgetUrl ::" + e, e);
            Toaster.toastShort(R.string.toast_error_widget_is_corrupt);
        }
    }
}
