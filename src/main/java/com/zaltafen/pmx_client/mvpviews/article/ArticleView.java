/*
 * Actions ArticlePresenter asks the article screen to carry out after it has sorted a tapped link.
 */
package com.zaltafen.pmx_client.mvpviews.article;

import com.hannesdorfmann.mosby.mvp.MvpView;

public interface ArticleView extends MvpView {
    void finishViewWithResultSwitchToCovers();

    void openCover(long coverId);

    void openCoverOnPage(long cover, long pageIndex);

    void launchMailActivity(String url);
}
