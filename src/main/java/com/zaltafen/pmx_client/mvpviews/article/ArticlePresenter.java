package com.zaltafen.pmx_client.mvpviews.article;

import android.util.Log;

import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;

public class ArticlePresenter extends MvpPmxBasePresenter<ArticleView> {
    private static final String PMX_IDENTIFIER = "pmx://";
    private static final String MAILTO_IDENTIFIER = "mailto:";
    private static final String LOG_TAG = ArticlePresenter.class.getSimpleName();

    /**
     * Returns true for pmx and mailto links even when the view is detached and nothing is done.
     */
    public boolean handleUrlIfNeeded(String url) {
        boolean isHandled = true;

        if (url.contains(PMX_IDENTIFIER)) {
            handleUrl(url);
        } else if (url.startsWith(MAILTO_IDENTIFIER)) {
            launchMailActivityIfAllowed(url);
        } else {
            isHandled = false;
        }

        return isHandled;
    }

    private void launchMailActivityIfAllowed(String url) {
        if (isViewAttached()) {
            getView().launchMailActivity(url);
        }
    }

    private void handleUrl(String url) {
        // The position is used to get only the part of the url after 'pmx://'
        int position = url.indexOf(PMX_IDENTIFIER);

        String schemeParams = url.substring(position + PMX_IDENTIFIER.length());

        String[] params = schemeParams.split("/");

        switch (params.length) {
            case 1:
                finishViewWithResultShowCoversIfAllowed();
                break;
            case 2:
                // Fallthrough: param.length == 4
            case 4:
                tryOpenCoverIfAllowed(params);
                break;
            // Three segments, or more than four, are silently ignored but still count as handled.
            default:
                break;
        }
    }

    private void finishViewWithResultShowCoversIfAllowed() {
        if (isViewAttached()) {
            getView().finishViewWithResultSwitchToCovers();
        }
    }

    private void tryOpenCoverIfAllowed(String[] params) {
        try {
            openCoversIfAllowed(params);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryOpenCoverIfAllowed :: ", e);
        }
    }

    private void openCoversIfAllowed(String[] params) throws NumberFormatException {
        // Only segments 1 and 3 are parsed; the text in segments 0 and 2 is never checked.
        if (params.length == 4) {
            openCoverOnPageIfAllowed(Long.parseLong(params[1]), Long.parseLong(params[3]));
        } else {
            openCoverIfAllowed(Long.parseLong(params[1]));
        }
    }

    private void openCoverOnPageIfAllowed(long coverId, long pageId) {
        if (isViewAttached()) {
            getView().openCoverOnPage(coverId, pageId);
        }
    }

    private void openCoverIfAllowed(long coverId) {
        if (isViewAttached()) {
            getView().openCover(coverId);
        }
    }
}
