/*
 * Lets the owner of a WebView decide, link by link, whether to stop navigation: both URL-loading
 * callbacks hand the URL string to a Listener, and its boolean becomes the result. True stops the
 * WebView from loading the URL; with no listener false is returned, so the WebView loads the link
 * itself.
 */
package com.zaltafen.pmx_client.utils.reader;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InterceptableWebViewClient extends WebViewClient {

    /**
     * May be null; both overrides then return false without calling anything.
     */
    private Listener mListener;

    public InterceptableWebViewClient(Listener listener) {
        mListener = listener;
    }

    // we have to override both because Android 21+ has a method with the new api
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return mListener != null && mListener.onClickLink(url);
    }

    @Override
    @TargetApi(VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return mListener != null && mListener.onClickLink(request.getUrl().toString());
    }

    public interface Listener {
        boolean onClickLink(String URL);
    }
}
