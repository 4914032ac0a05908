/*
 * Shows one article URL in a WebView and turns tapped in-app links into navigation. The URL is
 * stored in the fragment arguments by instantiateWithArgs, read back in onCreate, and loaded every
 * time the fragment resumes, while onStop swaps the page for empty HTML. Link taps go through
 * InterceptableWebViewClient to ArticlePresenter.handleUrlIfNeeded, which calls back into the
 * ArticleView methods here to finish the activity, open a cover through OpenCoverHelper, or start
 * a mail activity. Both cover-opening paths share one listener factory, and its page argument
 * decides which reader page is shown first.
 */
package com.zaltafen.pmx_client.mvpviews.article;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.reader.InterceptableWebViewClient;

public class ArticleFragment extends MvpPmxBaseFragment<ArticleView, ArticlePresenter> implements ArticleView {
    /**
     * Request code used for every reader launch started by the cover listener below, whether or
     * not a page was given.
     */
    public static final int REQUEST_CODE_OPEN_READER = 1337;
    private static final String BUNDLE_KEY_ARTICLE_URL = "bundle_key_article_url";
    private View mLayout;
    private WebView mWebView;
    private String mArticleUrl;

    /**
     * The URL goes into the arguments Bundle rather than a field, so it is kept when the system
     * recreates the fragment; onCreate reads it back through initArguments.
     */
    public static ArticleFragment instantiateWithArgs(Context context, String articleUrl) {
        ArticleFragment fragment = (ArticleFragment) instantiate(context, ArticleFragment.class.getName());
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_ARTICLE_URL, articleUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public ArticlePresenter createPresenter() {
        return new ArticlePresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    /**
     * With no arguments set, mArticleUrl stays null and onResume passes that null to loadUrl.
     */
    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mArticleUrl = args.getString(BUNDLE_KEY_ARTICLE_URL);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root element's layout params are not resolved against
        // the container.
        mLayout = inflater.inflate(R.layout.fragment_article, null);
        initViews();
        return mLayout;
    }

    private void initViews() {
        mWebView = (WebView) mLayout.findViewById(R.id.fragment_article_webview);
        UiUtils.initWebView(mWebView);

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new InterceptableWebViewClient(new InterceptableWebViewClient.Listener() {
            @Override
            public boolean onClickLink(String link) {
                return presenter.handleUrlIfNeeded(link);
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume also brings the article back after onStop replaced it with an
        // empty page.
        mWebView.loadUrl(mArticleUrl);
    }

    @Override
    public void onStop() {
        super.onStop();
        handleStopWebView();
    }

    private void handleStopWebView() {
        // The null check covers a stop that happens before onCreateView has created the WebView.
        if (mWebView != null) {
            // Replaces the article with an empty HTML document while the fragment is stopped.
            mWebView.loadData("", "text/html", "utf-8");
        }
    }

    @Override
    public void finishViewWithResultSwitchToCovers() {
        Activity activity = getActivity();
        // getActivity returns null once the fragment is detached, and then both the result and the
        // finish are skipped.
        if (activity != null) {
            activity.setResult(100);

            activity.finish();
        }
    }

    @Override
    public void openCover(long coverId) {
        // Passing -1 makes the listener start the reader at page 0.
        new OpenCoverHelper(createOpenCoverListener(-1)).handleOpenCoverIfNetworkAsync(coverId);
    }

    /**
     * pageId picks the reader's start page: openCoverOnPage(5, 12) opens cover 5 at page 12, while
     * openCover, or a pageId of 0 or less, opens at page 0.
     */
    private OpenCoverHelper.Listener createOpenCoverListener(final long pageId) {
        return new OpenCoverHelper.Listener() {

            @Override
            public void onLaunchReader(Cover cover) {
                if (pageId > 0) {
                    ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pageId, REQUEST_CODE_OPEN_READER);
                } else {
                    ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, 0, REQUEST_CODE_OPEN_READER);
                }
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener positiveListener, CompoundButton.OnCheckedChangeListener checkMarkListener) {
                // Forwards the helper's own listeners, so the helper decides what the positive
                // button and the "don't show again" checkbox do.
                DialogHelper.showDialogWithCheckBox(mContext, R.string.alert_dialog_should_delete_edition_title, R.string.alert_dialog_should_delete_edition_message,
                        R.string.ok, R.string.go_to_settings, R.string.dont_show_dialog_again,
                        positiveListener, checkMarkListener);
            }

            @Override
            public void onLaunchSettings() {
                ActivityLauncher.launchSettingsDialog(mContext);
            }

            @Override
            public void onOpenFailed(Exception e) {
                // The exception is not logged here; the user only sees a long toast.
                toastLong(R.string.error_init_reader);
            }

            @Override
            public void onShowProgressDialog() {
                showProgressDialog();
            }

            @Override
            public void onDismissProgressDialog() {
                dismissProgressDialog();
            }
        };
    }

    @Override
    public void openCoverOnPage(long coverId, long pageId) {
        new OpenCoverHelper(createOpenCoverListener(pageId)).handleOpenCoverIfNetworkAsync(coverId);
    }

    @Override
    public void launchMailActivity(String url) {
        // Receives the full mailto: URL exactly as the presenter matched it.
        ActivityLauncher.launchMailActivity(getContext(), url);
    }
}
