/*
 * Shows a web page inside the promotion pager. The factory stores the URL in the arguments Bundle,
 * onCreate reads it into mUrl, and onCreateView inflates the layout and loads the URL into the
 * WebView only when URLUtil accepts it as valid. If it is not valid, the WebView is left
 * unconfigured and empty.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.UiUtils;

public class PromotionViewPagerWebViewItemFragment extends BaseFragment {

	private static final String BUNDLE_KEY_URL = "bundle_key_url";
	
	private String mUrl;
	
	public static PromotionViewPagerWebViewItemFragment instantiateWithUrl(Context context, String url) {
		PromotionViewPagerWebViewItemFragment fragment = (PromotionViewPagerWebViewItemFragment)
				instantiate(context, PromotionViewPagerWebViewItemFragment.class.getName());
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_URL, url);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        // With no arguments mUrl stays null, which isValidUrl rejects, so no page is loaded.
        if (arguments != null) {
        	mUrl = arguments.getString(BUNDLE_KEY_URL);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.promotion_view_pager_webview_item_layout, container, false);
		setUpWebView(view);
		return view;
	}
	
	private void setUpWebView(View view) {
		if (URLUtil.isValidUrl(mUrl)) {
			WebView webView = (WebView) view.findViewById(R.id.promotion_view_pager_webview);
			UiUtils.initWebView(webView);
			webView.setWebChromeClient(new WebChromeClient());
		    // The load comes after UiUtils.initWebView and the chrome client have been set, so
		    // that setup applies to this page.
		    webView.loadUrl(mUrl);
		}
	}

}
