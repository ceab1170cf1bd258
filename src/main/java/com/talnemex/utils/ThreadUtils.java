package com.talnemex.utils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Thread and retry helpers.
 */
public class ThreadUtils {

    /**
     * For RxJava retryWhen: resubscribes after delay, up to maxAttempts subscriptions in all.
     * The error of the last attempt is passed on.
     *
     * @param delay       pause before each retry
     * @param unit        unit of delay
     * @param maxAttempts total attempts, the first subscription included
     */
    public static Func1<Observable<? extends Throwable>, Observable<?>> retryFunc(final long delay, final TimeUnit unit, final int maxAttempts) {
        return new Func1<Observable<? extends Throwable>, Observable<?>>() {
            @Override
            public Observable<?> call(final Observable<? extends Throwable> errors) {
                return errors.zipWith(Observable.range(1, Math.max(maxAttempts, 1)), new Func2<Throwable, Integer, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(final Throwable error, final Integer attempt) {
                        if (attempt >= maxAttempts) {
                            return Observable.error(error);
                        }
                        return Observable.timer(delay, unit);
                    }
                }).flatMap(new Func1<Observable<Long>, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(final Observable<Long> retry) {
                        return retry;
                    }
                });
            }
        };
    }
}
