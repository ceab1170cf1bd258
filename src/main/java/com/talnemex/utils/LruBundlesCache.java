package com.talnemex.utils;

import android.os.Bundle;
import android.support.v4.util.LruCache;

import java.util.Map;

/**
 * Keeps the most recently used bundles in memory in front of the file cache of
 * {@link BundlesCache}. An entry pushed out of memory is written to its file; serializeAll writes
 * every entry still in memory.
 */
public class LruBundlesCache extends BundlesCache {

    private final LruCache<String, Bundle> mMemory;

    /**
     * @param size number of bundles kept in memory
     */
    public LruBundlesCache(int size) {
        super();
        mMemory = new LruCache<String, Bundle>(size) {
            @Override
            protected void entryRemoved(boolean evicted, String url, Bundle oldValue, Bundle newValue) {
                if (evicted) {
                    LruBundlesCache.super.putByUrl(url, oldValue);
                }
            }
        };
    }

    /**
     * A null bundle is kept as an empty one, which removes the page's file when written.
     */
    @Override
    public void putByUrl(String url, Bundle data) {
        if (url != null) {
            mMemory.put(url, data == null ? Bundle.EMPTY : data);
        }
    }

    /**
     * Never returns null: a page found neither in memory nor on disk gives an empty Bundle.
     */
    @Override
    public Bundle getByUrl(String url) {
        Bundle res = url == null ? null : mMemory.get(url);
        if (res == null) {
            res = super.getByUrl(url);
            if (url != null && !res.isEmpty()) {
                mMemory.put(url, res);
            }
        }
        return res;
    }

    /**
     * Writes every bundle in memory to its file before returning.
     */
    public void serializeAll() {
        for (Map.Entry<String, Bundle> entry : mMemory.snapshot().entrySet()) {
            put(ParcelUtil.getCacheName(entry.getKey()), entry.getValue(), true);
        }
    }
}
