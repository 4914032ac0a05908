package com.zaltafen.pmx_client.activities.reader;

import android.view.View;

import com.zaltafen.pmx_client.R;

/**
 * An activity to display a WebView with the web page whose URL is the content of the widget
 *
 *
 */
public class WebViewWidgetActivity extends BaseWebViewWidgetActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_webview;
    }

    @Override
    public int getWebViewResId() {
        return R.id.activity_webview_webview;
    }

    @Override
    protected void loadWidgetContent() {
        mWebView.loadUrl(mWidget.mContent);
    }

    public void onClickBackButton(View view) {
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    public void onClickForwardButton(View view) {
        if(mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }
}
