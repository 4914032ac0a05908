/*
 * Abstract activity that takes its WebView from a layout id the subclass supplies, configures it
 * with UiUtils, and calls the subclass's loadWidgetContent after view setup and again on each
 * resume. Content loads only when both mWidget and the WebView are non-null.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.webkit.WebView;

import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Base class for the activities where we should showing WebView content.
 */
public abstract class BaseWebViewWidgetActivity extends BaseWidgetActivity {

    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() throws Exception {
        initWebView();
        loadWidgetContentIfPossible();
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(getWebViewResId());
        UiUtils.initWebView(mWebView);
    }

    protected void loadWidgetContentIfPossible() {
        if (mWidget != null && mWebView != null) {
            loadWidgetContent();
        }
    }

    protected abstract void loadWidgetContent();

    protected abstract int getWebViewResId();

    @Override
    protected void onResume() {
        super.onResume();
        loadWidgetContentIfPossible();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handleStopWebView();
    }

    private void handleStopWebView() {
        if (mWebView != null) {
            // Replaces the page with an empty HTML document on stop, and onResume loads the widget
            // content again.
            mWebView.loadData("", "text/html", "utf-8");
        }
    }

}
