/*
 * Keeps up to 16 page Bundles keyed by URL in an LRU cache filled from broadcasts. Whenever a
 * URL's entry is empty, unreadable or removed, it drops that URL's tag in CachingHeaders. Reads
 * and received broadcasts are synchronized on the receiver.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.LruBundlesCache;
import com.talnemex.utils.http.CachingHeaders;

public class RecieverCache extends BroadcastReceiver {

    public static final String KEY_IS_CACHED = "cached";

    private final LruBundlesCache mCache = new LruBundlesCache(16);

    private final CachingHeaders mCachingHeaders;

    public RecieverCache() {
        mCachingHeaders = ApplicationBase.getInstance().getCachingHeaders();
    }

    /**
     * An empty bundle is the marker removePageFromCache leaves; it and any exception both return
     * null and reset the URL's tag.
     */
    public synchronized Bundle getCachedPage(String url) {

        Bundle bb = null;
        try {
            bb = mCache.getByUrl(url);
            if (bb.isEmpty()) {
                bb = null;
                mCachingHeaders.setTag(url, null);
            }
        } catch (Throwable thr) {
            LogTv.e(thr);
            mCachingHeaders.setTag(url, null);
        }
        return bb;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {

        // Broadcasts with the "cached" flag set are ignored; only the others are stored.
        boolean isCached = intent.getBooleanExtra(RecieverCache.KEY_IS_CACHED, false);

        if (!isCached) {
            Bundle data = getData(intent);
            String url = intent.getStringExtra("url");
            savePage(data, url);
        }
    }

    /**
     * Pages with a null or empty URL are not stored; the data itself may be null.
     */
    protected void savePage(Bundle data, String url) {
        if (!TextUtils.isEmpty(url)) {
            mCache.putByUrl(url, data);
        }
    }

    public void serializeAll() {
        mCache.serializeAll();
    }

    /**
     * Stores an empty placeholder rather than deleting, which getCachedPage treats as a miss.
     */
    public void removePageFromCache(String url) {
        // clean cache
        mCache.putByUrl(url, Bundle.EMPTY);
        mCachingHeaders.setTag(url, null);
    }

    protected Bundle getData(Intent intent) {
        return intent.getBundleExtra("bundle");
    }

}
