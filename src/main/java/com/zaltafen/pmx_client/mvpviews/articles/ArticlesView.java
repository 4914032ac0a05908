/*
 * Callbacks ArticlesPresenter uses to drive both the article grid fragment and the article slider
 * activity.
 */
package com.zaltafen.pmx_client.mvpviews.articles;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.Article;

import java.util.List;

public interface ArticlesView extends MvpView {
    void showProgressIndicator();

    void hideProgressIndicator();

    void showArticles(List<Article> articles);
}
