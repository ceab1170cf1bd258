/*
 * Registers lifecycle callbacks on every API level. On Ice Cream Sandwich and later, each callback
 * is wrapped and handed to the Application. On older versions it goes into a static list guarded
 * by that list's own monitor. collectActivityLifecycleCallbacks gives package code a snapshot of
 * that list to dispatch from.
 */
package com.talnemex.utils.lifecycle;

import android.app.Application;
import android.os.Build;

import java.util.ArrayList;

public class ActivityLifecycleCompat {

    private static final ArrayList<ActivityLifecycleCallbacksCompat> CALLBACKS
            = new ArrayList<ActivityLifecycleCallbacksCompat>();

    public static void registerActivityLifecycleCallbacks(
            Application application, ActivityLifecycleCallbacksCompat callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(
                    new ActivityLifecycleCallbacksWrapper(callback));
        } else {
            synchronized (CALLBACKS) {
                // Duplicates are allowed, so a callback added twice is dispatched twice.
                CALLBACKS.add(callback);
            }
        }
    }

    public static void unregisterActivityLifecycleCallbacks(
            Application application, ActivityLifecycleCallbacksCompat callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A new wrapper is built here, and removal depends on its equals matching the wrapper
            // made at registration.
            application.unregisterActivityLifecycleCallbacks(
                    new ActivityLifecycleCallbacksWrapper(callback));
        } else {
            synchronized (CALLBACKS) {
                // Removes only the first equal entry, so a twice-added callback needs two calls.
                CALLBACKS.remove(callback);
            }
        }
    }

    static Object[] collectActivityLifecycleCallbacks() {
        synchronized (CALLBACKS) {
            // Returns null instead of an empty array when nothing is registered, so callers must
            // check for null. The copy lets them iterate without holding the lock.
            return CALLBACKS.size() > 0 ? CALLBACKS.toArray() : null;
        }
    }
}
