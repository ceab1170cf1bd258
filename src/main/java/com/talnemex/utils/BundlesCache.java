/*
 * Stores Bundles as files in one cache directory, one file per name, and reads them back. Writes
 * go through serialize, which either runs on the caller's thread or is handed to a thread pool.
 * Reads in deserialize are always synchronous, so a get right after a background put may still see
 * the older file. The URL-keyed calls turn the URL into a file name through ParcelUtil and then
 * use the plain name methods.
 */
package com.talnemex.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BundlesCache {
    private final File mCacheDir;

    private final ExecutorService mFileSaveService;

    public BundlesCache() {
        this(ApplicationBase.getInstance().getPagesCacheDir());
    }

    public BundlesCache(String cacheFolder) {
        this(new File(ApplicationBase.getInstance().getPagesCacheDir(), cacheFolder));
    }

    /**
     * If the path exists as a plain file, it is deleted and recreated as a directory. The pool
     * created here has no upper bound on its thread count.
     */
    public BundlesCache(File cacheDir) {
        mCacheDir = cacheDir;
        if(!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        } else if(!mCacheDir.isDirectory()) {
            mCacheDir.delete();
            mCacheDir.mkdirs();
        }
        mFileSaveService = Executors.newCachedThreadPool();
    }

    public void put(String name, Bundle data) {
        serialize(name, data, false);
    }

    public void put(String name, Bundle data, boolean saveNow) {
        serialize(name, data, saveNow);
    }

    public Bundle get(String name) {

        // deserialize never yields null: a missing name or an unreadable file gives an empty
        // Bundle, so the result cannot tell absent from empty; use has for that.
        Bundle res = deserialize(name);
        if(res!= null)
                res.setClassLoader(getClassLoader());

        return res;
    }

    public boolean has(String name) {
        return new File(mCacheDir, name).exists();
    }

    public void cleanFilesOlderThan(long maxAge) {
        File[] toDeleteList = mCacheDir.listFiles();

        // A file is removed when its last-modified time is more than maxAge ms before now; e.g.
        // maxAge 60000 removes files untouched for over a minute. The current time is read again
        // for each file.
        for (File file : toDeleteList) {
            if (file.lastModified() < System.currentTimeMillis() - maxAge) {
                file.delete();
            }
        }
    }

    public void putByUrl(String url, Bundle data) {
    	String fileName = ParcelUtil.getCacheName(url);
    	put(fileName, data);
    }
    
    public static final String TAG_VALUE_EMPTY = "emptyBundle";
    public Bundle getByUrl(String url) {
    	String fileName = ParcelUtil.getCacheName(url);
    	
    	return get(fileName);
    }

    protected void serialize(final String fileName, final Bundle data, boolean saveNow){

        // A null or empty name is ignored without error, so nothing is written or deleted.
        if(!TextUtils.isEmpty(fileName) ) {
        		
        		Runnable r = new Runnable() {
        			public void run() {
        				File file = new File(mCacheDir, fileName);
        				// empty data removes the cached file
        				if (data != null && data.size() > 0) {
        					ParcelUtil.serialize(file, data);
            			} else
            				file.delete();
        			}
            	};

            	// With saveNow true, the write or delete has finished when put returns; otherwise
            	// it happens later on a pool thread.
            	if(saveNow)
            		r.run();
            	else
            		mFileSaveService.submit(r);
        }

    }

    protected Bundle deserialize(final String fileName ){
    	Bundle res = null;

    	if(fileName != null) {
            res = ParcelUtil.deserialize(new File(mCacheDir, fileName));
    	} 

    	if(res == null)
    		res = new Bundle();
    	return res;
    }

    private ClassLoader getClassLoader() {
        return ParcelUtil.mBundleClassLoader;
    }

}
