/*
 * Lazily created singleton receiver for storage mount and unmount broadcasts. Each broadcast
 * refreshes the cached storage list and passes the intent's data string and a mounted flag to
 * every registered callback. init registers the receiver with the application. getStorages fills
 * the list on first use if no broadcast has done so.
 */
package com.talnemex.baselib.recievers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.utils.FileUtil;

import java.util.List;

/**
 * Class can notify users about mounting storages.
 * To start using you need to call init(Application) once after starting application.
 */
public class StorageMountManager extends BaseSystemPropertyChangeReceiver<StorageMountManager.StorageCallback> {
    /**
     * Result of FileUtil.getStorageList(true), refreshed on every received broadcast that has an
     * action.
     */
    private List<String> mStorages;

    protected StorageMountManager() {
    }

    private static StorageMountManager sInstance;

    /**
     * Creates the instance on first call; the null check takes no lock.
     */
    public static StorageMountManager getInstance() {
        if (sInstance == null) {
            sInstance = new StorageMountManager();
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The list is refreshed for any action, even ones that trigger no notification.
        if (action != null) {
            mStorages = FileUtil.getStorageList(true);
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                // Unmounted sends false and mounted sends true; mediaPath is the data URI string,
                // beginning "file:", not a plain path.
                notifyAllCallbacks(intent.getDataString(), false);
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                notifyAllCallbacks(intent.getDataString(), true);
            }
        }
    }

    public void init(Application application) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a data URI, so the filter needs a data scheme to match them at
        // all.
        filter.addDataScheme("file");
        application.registerReceiver(this, filter);
    }

    protected void notifyAllCallbacks(String mediaPath, boolean status) {
        // Iteration holds the monitor of the inherited callback list.
        synchronized (mCallbacks) {
            for (StorageCallback callback : mCallbacks) {
                callback.onMediaMountStatusChanged(mediaPath, status);
            }
        }
    }

    public List<String> getStorages() {
        if (mStorages == null) {
            mStorages = FileUtil.getStorageList(true);
        }
        return mStorages;
    }

    public interface StorageCallback {

        void onMediaMountStatusChanged(String mediaPath, boolean state);
    }
}
