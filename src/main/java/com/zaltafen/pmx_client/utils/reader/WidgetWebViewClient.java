package com.zaltafen.pmx_client.utils.reader;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web and file links of a widget's web view inside the view; other links (mailto:, tel:,
 * market:, ...) go to the app that handles them.
 */
public class WidgetWebViewClient extends WebViewClient {

    private static final String LOG_TAG = WidgetWebViewClient.class.getSimpleName();

    // we have to override both because Android 24+ calls the one with the new api
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view.getContext(), url);
    }

    @Override
    @TargetApi(VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view.getContext(), request.getUrl().toString());
    }

    private boolean handleUrl(Context context, String url) {
        if (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url) || URLUtil.isAssetUrl(url)
                || URLUtil.isAboutUrl(url) || URLUtil.isDataUrl(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, ":: handleUrl :: no app for " + url);
        }
        return true;
    }
}
