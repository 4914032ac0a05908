/*
 * Shows a grid of articles in a pull-to-refresh layout, driven by an ArticlesPresenter. Views are
 * built in onCreateView. The presenter then loads stored articles in onViewCreated and requests
 * updates on each resume or swipe. The presenter calls back through the ArticlesView methods to
 * toggle the spinner and replace the grid's articles. Tapping an article opens the slider activity
 * at that position and sends a GET request built from the article id.
 */
package com.zaltafen.pmx_client.mvpviews.articles;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ArticlesGridAdapter;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;

import java.util.ArrayList;
import java.util.List;

public class ArticlesFragment extends MvpPmxBaseFragment<ArticlesView, ArticlesPresenter> implements ArticlesView {
    private View mLayout;
    private SwipeRefreshLayout mRefreshLayout;
    private ArticlesGridAdapter mGridAdapter;

    public static ArticlesFragment instantiateDefault(Context context) {
        // Uses Fragment.instantiate with only the class name, so the fragment is created with no
        // arguments bundle.
        return (ArticlesFragment) instantiate(context, ArticlesFragment.class.getName());
    }

    @NonNull
    @Override
    public ArticlesPresenter createPresenter() {
        return new ArticlesPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_articles, container, false);
        // mLayout must be assigned before initViews, since both init steps look up their views
        // inside it.
        initViews();
        return mLayout;
    }

    private void initViews() {
        initSwipeRefreshLayout();
        initGridView();
    }

    private void initSwipeRefreshLayout() {
        mRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.fragment_articles_swipe_refresh_layout);
        mRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.active);
        mRefreshLayout.setColorSchemeResources(R.color.kiosk_covers_title);
        mRefreshLayout.setEnabled(true);
        mRefreshLayout.setOnRefreshListener(createOnRefreshListener());
    }

    private SwipeRefreshLayout.OnRefreshListener createOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual swipe triggers the same update request as onResume, so the spinner
                // state is left to the presenter's show and hide callbacks.
                presenter.requestUpdatesAsync();
            }
        };
    }

    private void initGridView() {
        GridView gridView = (GridView) mLayout.findViewById(R.id.fragment_articles_grid);
        // The adapter starts with an empty list; articles arrive later through showArticles.
        mGridAdapter = new ArticlesGridAdapter(gridView, new ArrayList<Article>());
        gridView.setAdapter(mGridAdapter);
        setOnItemClickListener(gridView);
        // Runs after setAdapter above and replaces it, so the grid ends up showing the animation
        // wrapper around mGridAdapter.
        initSwingBottomInAnimation(gridView);
    }

    private void setOnItemClickListener(GridView gridView) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position is resolved against mGridAdapter directly rather than the wrapper
                // installed on the grid.
                Article article = (Article) mGridAdapter.getItem(position);

                ActivityLauncher.launchArticlesSliderActivity(getActivity(), position, 1003);

                // The URL joins a branding token, the article id and the stored auth token.
                ServerHelper.sendSimpleGetRequest("https://tracking.example/" + Branding.getString("delivery_profile_token") + "-android_article-" + article.mId + "/view?user_id=" + PreferencesHelper.getAuthToken(), null);
            }
        });
    }

    private void initSwingBottomInAnimation(GridView gridView) {
        // mGridAdapter must already exist here because the wrapper is built around it.
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mGridAdapter);
        swingBottomInAnimationAdapter.setAbsListView(gridView);
        gridView.setAdapter(swingBottomInAnimationAdapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get persisted articles of the current section.
        presenter.loadArticlesAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.requestUpdatesAsync();
    }

    @Override
    public void showProgressIndicator() {
        // Posting queues the change on the view's message queue, so it runs on the UI thread after
        // pending work on that view.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public void hideProgressIndicator() {
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void showArticles(List<Article> articles) {
        // Replaces the adapter's contents with the given list, so the grid reflects only the
        // latest call.
        mGridAdapter.setArticles(articles);
    }
}
