/*
 * Keeps one shared set of player extras, loaded from a filters URL saved in preferences.
 * getPlayerExtras returns a cached copy when one exists. Otherwise it downloads the filter JSON on
 * the io scheduler through PageFiltersLoader, parses it with Gson, picks the extras for the
 * current device and caches them. Setting a different URL saves it and clears the cache, so the
 * next getPlayerExtras call loads again. Failed downloads are retried and then replaced by
 * PageFilters.DEFAULT, so the returned Observable emits a Bundle instead of an error.
 */
package com.talnemex.tv.player.info;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.ThreadUtils;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.tasks.HttpTaskDownloadCompression;
import com.talnemex.utils.json.BundleDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PlayerInfo {

    public static final String PLAYER_FILTERS_URL = "player_filters_url";
    private static final int MAX_LOAD_ATTEMPTS = 8;

    private static PlayerInfo mInstance;

    /**
     * Creates the shared instance on first call; its constructor reads the saved URL.
     */
    public static PlayerInfo getInstance() {
        if (mInstance == null) {
            mInstance = new PlayerInfo();
        }
        return mInstance;
    }

    /**
     * URL the filters are downloaded from; an empty value makes getPlayerExtras skip loading.
     */
    private String mPlayerFiltersUrl;

    /**
     * Cached copy of the last loaded extras; null means not loaded yet or cleared by a URL change.
     */
    private Bundle mPlayerExtras;

    public PlayerInfo() {
        mPlayerFiltersUrl = PreferenceUtil.getString(PLAYER_FILTERS_URL);
        // With no saved URL, falls back to the built-in resource URL; because it differs from the
        // empty field, the setter also saves it to preferences.
        if (TextUtils.isEmpty(mPlayerFiltersUrl)) {
            setPlayerFiltersUrl(com.talnemex.baselib.R.string.player_filters_url);
        }
    }

    public PlayerInfo setPlayerFiltersUrl(@StringRes final int resId) {
        return setPlayerFiltersUrl(ApplicationBase.getInstance().getString(resId));
    }

    public PlayerInfo setPlayerFiltersUrl(final String url) {
        return setPlayerFiltersUrl(url, com.talnemex.baselib.R.string.player_filters_url);
    }

    public PlayerInfo setPlayerFiltersUrl(final String url, @StringRes final int defaultResId) {
        String finalUrl = url;

        // An empty or null URL is replaced by the string behind defaultResId.
        if (TextUtils.isEmpty(url)) {
            finalUrl = ApplicationBase.getInstance().getString(defaultResId);
        }

        // Only a real change saves the URL and drops the cache; setting the same URL keeps the
        // extras already loaded.
        if (!TextUtils.equals(finalUrl, mPlayerFiltersUrl)) {
            PreferenceUtil.setString(PLAYER_FILTERS_URL, finalUrl);
            mPlayerFiltersUrl = finalUrl;
            mPlayerExtras = null;
        }
        return this;
    }

    public Bundle getPlayerExtrasSync() {
        // Blocks the calling thread until the first Bundle is emitted, which may include a network
        // download and its retries.
        return getPlayerExtras().toBlocking().first();
    }

    public Observable<Bundle> getPlayerExtras() {
        // Loads only when nothing is cached and a URL is set. Otherwise it emits a copy of the
        // cache, so callers cannot change the cached Bundle, or Bundle.EMPTY when there is neither
        // a cache nor a URL.
        if (mPlayerExtras == null && !TextUtils.isEmpty(mPlayerFiltersUrl)) {
            return loadPlayerExtras(Device.init());
        } else {
            return Observable.just(mPlayerExtras == null ? Bundle.EMPTY : new Bundle(mPlayerExtras));
        }
    }

    private Observable<Bundle> loadPlayerExtras(final Device device) {
        return loadFiltersWithRetry().map(new Func1<PageFilters, Bundle>() {
            @Override
            public Bundle call(final PageFilters filters) {
                // A null result from readFilters, as after a parse failure, falls back to
                // PageFilters.DEFAULT.
                final Bundle extras = (filters == null ? PageFilters.DEFAULT : filters).getExtrasForDevice(device);
                final Bundle res;
                // Empty or missing device extras become the default list of the two standard
                // players.
                if (extras == null || extras.isEmpty()) {
                    res = PlayerInfoUtils.getDefaultExtras();
                } else {
                    res = extras;
                }
                // Caches a copy so that later changes by subscribers to the emitted Bundle do not
                // reach the cache.
                mPlayerExtras = new Bundle(res);
                return res;
            }
        });
    }

    private Observable<PageFilters> loadFiltersWithRetry() {
        // Errors, including non-200 responses, go to retryWhen with a 100 ms delay and
        // MAX_LOAD_ATTEMPTS; an error that remains is logged and replaced by PageFilters.DEFAULT.
        return loadFiltersInternal()
                .retryWhen(ThreadUtils.retryFunc(100L, TimeUnit.MILLISECONDS, MAX_LOAD_ATTEMPTS))
                .onErrorReturn(new Func1<Throwable, PageFilters>() {
                    @Override
                    public PageFilters call(final Throwable throwable) {
                        LogTv.e(PlayerInfo.this, throwable);
                        return PageFilters.DEFAULT;
                    }
                });
    }

    private Observable<PageFilters> loadFiltersInternal() {
        // Each subscription, and so each retry, runs a new download on the io scheduler.
        return Observable.create(new PageFiltersLoader()).subscribeOn(Schedulers.io());
    }

    private final class PageFiltersLoader implements Observable.OnSubscribe<PageFilters> {

        @Override
        public void call(final Subscriber<? super PageFilters> subscriber) {
            LogTv.d(PlayerInfo.this, "schedule info load. url - ", mPlayerFiltersUrl);
            try {
                // The URL is read when the subscription runs, so a retry uses the current URL.
                final HttpTaskDownloadCompression task = new HttpTaskDownloadCompression(mPlayerFiltersUrl, null);
                task.setOnReadyListener(new OnDataLoadReadyListener() {
                    @Override
                    public void onDownloadComplete(final int responseCode, final HttpResponse response, final InputStream inputStream, final Bundle b) {
                        LogTv.d(PlayerInfo.this, "on download complete. code: ", responseCode);
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            PageFilters info = readFilters(inputStream);
                            subscriber.onNext(info);
                            subscriber.onCompleted();
                        } else {
                            // A non-200 code emits an IOException, which triggers the retry in
                            // loadFiltersWithRetry.
                            subscriber.onError(new IOException());
                        }
                    }
                });
                // Runs the download on the subscribing thread; the listener above signals the
                // subscriber.
                task.run();
            } catch (Throwable ex) {
                subscriber.onError(ex);
            }
        }

        /**
         * Returns null when parsing throws, after logging the exception.
         */
        private PageFilters readFilters(final InputStream inputStream) {
            PageFilters resMain = null;
            try {
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = initGsonParser();
                resMain = gson.fromJson(reader, PageFilters.class);
            } catch (Exception ex) {
                LogTv.e(this, ex);
            }
            return resMain;
        }

        private Gson initGsonParser() {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Bundle fields in the filter JSON can only be read with BundleDeserializer
            // registered.
            gsonBuilder.registerTypeAdapter(Bundle.class, new BundleDeserializer());
            return gsonBuilder.create();
        }
    }

}
