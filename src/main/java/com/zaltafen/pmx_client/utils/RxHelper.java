package com.zaltafen.pmx_client.utils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Helpers for the rx streams of the presenters and fragments.
 */
public class RxHelper {

    /**
     * Does the work of the stream on an io thread and delivers its results on the main thread.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Runs the action on the main thread after the delay (ms), with null as its argument.
     * Unsubscribing before then cancels it.
     */
    public static <T> Subscription executeWithDelay(long delay, Action1<T> actionToExecute) {
        return Observable.just((T) null)
                .delay(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(actionToExecute);
    }
}
