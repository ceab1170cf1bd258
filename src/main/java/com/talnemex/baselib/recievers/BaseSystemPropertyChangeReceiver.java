package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver of a system property change (connection, storage mount) that tells its callbacks.
 * Subclasses notify while holding the lock on mCallbacks.
 */
public abstract class BaseSystemPropertyChangeReceiver<C> extends BroadcastReceiver {

    protected final List<C> mCallbacks = new ArrayList<C>();

    /**
     * A callback already added is not added twice.
     */
    public void addCallback(C callback) {
        synchronized (mCallbacks) {
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void removeCallback(C callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }
}
