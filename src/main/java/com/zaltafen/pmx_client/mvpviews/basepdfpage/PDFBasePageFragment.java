/*
 * Builds a PDF page adapter off the main thread, attaches a hidden reader view for it, and fades
 * that view in when asked. addPDFReaderViewAsync wraps the subclass's getPDFPageAdapter in a
 * deferred observable, runs it on the computation scheduler, and handles the result on the main
 * thread. showPDFReaderViewIfAllowed then reveals the view and enables zoom. The pending build is
 * cancelled in onStop, and the adapter's resources are released in onDestroy.
 */
package com.zaltafen.pmx_client.mvpviews.basepdfpage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;

import com.zaltafen.pmx_client.adapters.pdf.MuPDFBasePageAdapter;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.pdfsinglepage.PDFSinglePageFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.views.pdf.PDFReaderView;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public abstract class PDFBasePageFragment extends BasePageFragment implements PDFBasePageView {
    private static final String LOG_TAG = PDFSinglePageFragment.class.getSimpleName();

    private PDFReaderView mPdfReaderView;

    private MuPDFBasePageAdapter mPDFPageAdapter;

    private Subscription mSubscription;

    @Override
    public void onStop() {
        super.onStop();

        // Cancels a build still in its delay or in progress, so onNext cannot touch the layout
        // after the fragment has stopped.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePageAdapterResources();
    }

    private void releasePageAdapterResources() {
        if (mPDFPageAdapter != null) {
            mPDFPageAdapter.releaseResources();
        }
    }

    @Override
    public void addPDFReaderViewAsync(final String... pagePaths) throws Exception {
        // The subscription is kept so onStop can cancel it; delay postpones the emission by 1000
        // ms, and observeOn moves onNext and onError to the main thread because they touch views.
        mSubscription = getPDFPageAdapterObservable(pagePaths)
                .delay(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MuPDFBasePageAdapter>() {
                    @Override
                    public void onCompleted() {
                        // Do nothing
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Exceptions thrown by getPDFPageAdapter arrive here through
                        // Observable.error and are passed to the presenter's re-encryption
                        // attempt.
                        Log.e(LOG_TAG, ":: createMuPDFPageAdapterAsync :: " + throwable);
                        ((BasePagePresenter) presenter).tryReEncryptEditionIfNeededAsync(throwable);
                    }

                    @Override
                    public void onNext(MuPDFBasePageAdapter adapter) {
                        // The view starts at alpha 0 with zoom disabled, so it stays invisible and
                        // ignores zoom until showPDFReaderView fades it in.
                        mPDFPageAdapter = adapter;
                        mPdfReaderView = new PDFReaderView(mContext);
                        mPdfReaderView.setAdapter(mPDFPageAdapter);
                        mPdfReaderView.setDisplayedViewIndex(0);
                        mPdfReaderView.setAlpha(0.0f);
                        mPdfReaderView.setIsZoomEnabled(false);
                        mPdfReaderView.setIsProgressIndicatorEnabled(Branding.getBoolean("pdf_progress_indicator_enabled"));
                        mPdfReaderView.setMaxScale(Branding.getReaderMaxZoomScale());

                        mLayout.removeView(mPdfReaderView);
                        mLayout.addView(mPdfReaderView);

                        hideDownloadProgressView();
                    }
                });
    }

    private Observable<MuPDFBasePageAdapter> getPDFPageAdapterObservable(final String... pagePaths) throws Exception {
        // defer postpones the getPDFPageAdapter call until subscription, so it runs on the
        // computation scheduler; catching the checked exception turns it into an error emission
        // instead of a throw.
        return Observable.defer(new Func0<Observable<MuPDFBasePageAdapter>>() {
            @Override
            public Observable<MuPDFBasePageAdapter> call() {
                Observable<MuPDFBasePageAdapter> pageAdapterObservable;
                try {
                    MuPDFBasePageAdapter pageAdapter = getPDFPageAdapter(pagePaths);
                    pageAdapterObservable = Observable.just(pageAdapter);
                } catch (Exception exception) {
                    pageAdapterObservable = Observable.error(exception);
                }
                return pageAdapterObservable;
            }
        });
    }

    protected abstract MuPDFBasePageAdapter getPDFPageAdapter(String... pagePaths) throws Exception;

    @Override
    public void showPDFReaderViewIfAllowed() {
        // mPdfReaderView stays null until onNext has run, so a call made before the adapter is
        // ready does nothing.
        if (mPdfReaderView != null) {
            showPDFReaderView();
        }
    }

    private void showPDFReaderView() {
        // Fades in over 200 ms; zoom is enabled and placeholders hidden only once the animation
        // ends.
        mPdfReaderView
                .animate()
                .alpha(1.0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mPdfReaderView.setIsZoomEnabled(true);
                        hidePlaceholderViews();
                    }
                });
    }

    @Override
    public boolean isPDFReaderViewAdded() {
        return mPdfReaderView != null;
    }

    @Override
    public void zoomOutReaderView() {
        zoomOutPdfReaderView();
    }

    private void zoomOutPdfReaderView() {
        // Does nothing while the reader view has not been created yet.
        if (mPdfReaderView != null) {
            mPdfReaderView.zoomOut();
        }
    }
}
