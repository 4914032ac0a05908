/*
 * Loads the current section's articles from the local database and shows them in the attached
 * view, with a progress indicator while work runs. requestUpdatesAsync shows progress, starts a
 * remote article update and posts an event asking for a sections update. The update's callbacks
 * reload from the database on success and hide progress in every outcome. Event-bus registration
 * in attachView and unregistration in detachView bound the time when section-change events trigger
 * reloads.
 */
package com.zaltafen.pmx_client.mvpviews.articles;

import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.updaters.ArticlesUpdater;
import com.zaltafen.pmx_client.updaters.UpdaterAdapter;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.RxHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CurrentSectionChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UpdateSectionsEvent;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class ArticlesPresenter extends MvpPmxBasePresenter<ArticlesView> {
    private static final String LOG_TAG = ArticlesPresenter.class.getSimpleName();

    /**
     * Holds each database load started by loadArticlesAsync so that detachView can cancel any
     * still running.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    public void attachView(ArticlesView view) {
        super.attachView(view);
        // From here until detachView, CurrentSectionChangedEvent posts reach
        // onCurrentSectionChanged.
        tryRegisterEventBus();
    }

    public void loadArticlesAsync() {

        showProgressIndicatorIfAllowed();
        // Errors are only logged and the view is not told.
        mCompositeSubscription.add(getArticlesObservable().compose(RxHelper.<List<Article>>applySchedulers()).subscribe(new Action1<List<Article>>() {
            @Override
            public void call(List<Article> articles) {
                showArticlesIfAllowed(articles);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(LOG_TAG, ":: loadArticlesAsync :: ", throwable);
            }
        }));
    }

    private Observable<List<Article>> getArticlesObservable() {
        return Observable.fromCallable(new Callable<List<Article>>() {
            @Override
            public List<Article> call() throws Exception {
                // The section id is read when the callable runs, so each subscription queries
                // whatever section is current at that moment.
                return DatabaseHelper.getArticles(PreferencesHelper.getCurrentSectionId());
            }
        });
    }

    private void showArticlesIfAllowed(List<Article> articles) {
        // The view may have detached while the query ran; the results are then dropped.
        if (isViewAttached()) {
            getView().hideProgressIndicator();
            getView().showArticles(articles);
        }
    }

    public void requestUpdatesAsync() {
        showProgressIndicatorIfAllowed();
        requestArticlesUpdateAsync();

        // Posted right after the article update starts, so both updates are in flight together.
        EventBusProvider.getInstance().post(new UpdateSectionsEvent());
    }

    private void showProgressIndicatorIfAllowed() {
        if (isViewAttached()) {
            getView().showProgressIndicator();
        }
    }

    private void requestArticlesUpdateAsync() {
        ArticlesUpdater articlesUpdater = new ArticlesUpdater(new UpdaterAdapter<List<Article>>() {

            @Override
            public void onDatabaseUpdated(List<Article> object) {
                // The returned list is ignored in favour of a fresh database read. That load shows
                // progress again, and the next line hides it before the read's results arrive.
                loadArticlesAsync();
                hideProgressIndicatorIfAllowed();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                hideProgressIndicatorIfAllowed();
            }

            @Override
            public void onResponseFailed(String errorMessage) {
                hideProgressIndicatorIfAllowed();
            }

            @Override
            public void onNothingDidChange() {
                hideProgressIndicatorIfAllowed();
            }
        });
        articlesUpdater.requestUpdate();
    }

    private void hideProgressIndicatorIfAllowed() {
        if (isViewAttached()) {
            getView().hideProgressIndicator();
        }
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        tryUnregisterEventBus();

        if (!mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }
        // An unsubscribed CompositeSubscription unsubscribes anything added to it later, so a
        // reattached view needs a new one for its loads to deliver.
        mCompositeSubscription = new CompositeSubscription();
    }

    @Subscribe
    public void onCurrentSectionChanged(CurrentSectionChangedEvent currentSectionChangedEvent) {
        // The new section id is picked up from preferences inside the load.
        loadArticlesAsync();
    }
}
