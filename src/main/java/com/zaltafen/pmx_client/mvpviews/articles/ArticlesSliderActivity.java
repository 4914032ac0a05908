/*
 * Full-screen pager that shows one article per page, starting at a position given by the launching
 * intent. That position is overridden by saved state when there is any, updated as pages are
 * selected, and saved again in onSaveInstanceState. When the presenter delivers the list,
 * showArticles fills the adapter and then jumps to the stored position.
 */
package com.zaltafen.pmx_client.mvpviews.articles;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ArticlesViewPagerAdapter;
import com.zaltafen.pmx_client.models.Article;

import java.util.List;

public class ArticlesSliderActivity extends MvpActivity<ArticlesView, ArticlesPresenter> implements ArticlesView {

    public static final String INTENT_KEY_ARTICLE_POSITION = "intent_key_article_position";
    public static final String STATE_KEY_ARTICLE_POSITION = "state_key_article_position";

    private ViewPager mViewPager;
    private ArticlesViewPagerAdapter mAdapter;
    private int mArticlePosition;
    private View mProgressIndicator;

    @NonNull
    @Override
    public ArticlesPresenter createPresenter() {
        return new ArticlesPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is set before setContentView, so the first layout already uses the
        // whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_activity_articles);
        initArguments(savedInstanceState);
        initViews();

        presenter.loadArticlesAsync();
    }

    /**
     * Saved state wins over the intent. For example, intent 3 and saved 5 give 5; intent 3 with no
     * saved state gives 3; neither gives 0.
     */
    private void initArguments(Bundle savedInstanceState) {
        Intent intent = getIntent();

        if (intent != null) {
            mArticlePosition = intent.getIntExtra(INTENT_KEY_ARTICLE_POSITION, 0);
        }

        if (savedInstanceState != null) {
            mArticlePosition = savedInstanceState.getInt(STATE_KEY_ARTICLE_POSITION, mArticlePosition);
        }
    }

    private void initViews() {
        initProgressIndicator();
        initViewPager();
    }

    private void initProgressIndicator() {
        mProgressIndicator = findViewById(R.id.activity_articles_slider_progress_indicator);
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.activity_articles_slider_view_pager);
        mAdapter = new ArticlesViewPagerAdapter(this, getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tracks the visible page so that rotation and later list deliveries return to it.
                mArticlePosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void onClickClose(View view) {
        // Finishes without setting any result.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_ARTICLE_POSITION, mArticlePosition);
    }

    @Override
    public void showProgressIndicator() {
        mProgressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressIndicator() {
        mProgressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void showArticles(List<Article> articles) {
        mAdapter.setArticles(articles);
        // The position is applied only after the adapter is filled, since the pager cannot select
        // an item it does not have yet; each later delivery jumps back to the page last selected.
        mViewPager.setCurrentItem(mArticlePosition);
    }
}
