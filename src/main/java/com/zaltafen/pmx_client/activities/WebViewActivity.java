/*
 * Displays content from intent extras in a WebView, preferring a URL over HTML. A URL loads only
 * when URLUtil accepts it, and an invalid URL means nothing is shown even when HTML is present.
 * The back, forward and close handlers move through the WebView history or finish the activity.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Displays a URL or HTML content passed in the intent extras.
 */
public class WebViewActivity extends BaseActivity {

    public static final String INTENT_KEY_URL = "intent_key_url";
    public static final String INTENT_KEY_HTML_CONTENT = "intent_key_html_content";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initWebView();
        handleLoadContentIfNeeded();
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.activity_webview_webview);
        UiUtils.initWebView(mWebView);
    }

    private void handleLoadContentIfNeeded() {
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(INTENT_KEY_URL);
            String htmlContent = intent.getStringExtra(INTENT_KEY_HTML_CONTENT);
            handleLoadContent(url, htmlContent);
        }
    }

    private void handleLoadContent(String url, String htmlContent) {
        // A non-empty URL wins, so HTML is ignored even when the URL later fails validation.
        if (!TextUtils.isEmpty(url)) loadUrlIfValid(url);
        else if (!TextUtils.isEmpty(htmlContent)) loadHtmlContent(htmlContent);
    }

    private void loadUrlIfValid(String url) {
        if (URLUtil.isValidUrl(url)) mWebView.loadUrl(url);
    }

    private void loadHtmlContent(String htmlContent) {
        // The base URL and history URL are null, and the content is declared as UTF-8 HTML.
        mWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }

    /**
     * Does nothing when there is no earlier page in the history.
     */
    public void onClickBackButton(View v) {
        if (mWebView.canGoBack()) mWebView.goBack();
    }

    public void onClickForwardButton(View v) {
        if (mWebView.canGoForward()) mWebView.goForward();
    }

    public void onClickCloseButton(View v) {
        finish();
    }

}
