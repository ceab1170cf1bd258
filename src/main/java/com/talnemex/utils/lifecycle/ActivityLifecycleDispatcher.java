package com.talnemex.utils.lifecycle;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * Called from an activity's lifecycle methods. Below API 14 it delivers each event to the callbacks
 * stored by {@link ActivityLifecycleCompat}; from API 14 on the framework delivers them itself, so
 * nothing is done here.
 */
public final class ActivityLifecycleDispatcher {

    private ActivityLifecycleDispatcher() {
    }

    public static void dispatchActivityCreatedCompat(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleCallbacksCompat callbacks : collect()) {
            callbacks.onActivityCreated(activity, savedInstanceState);
        }
    }

    public static void dispatchActivityStartedCompat(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : collect()) {
            callbacks.onActivityStarted(activity);
        }
    }

    public static void dispatchActivityResumedCompat(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : collect()) {
            callbacks.onActivityResumed(activity);
        }
    }

    public static void dispatchActivityPausedCompat(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : collect()) {
            callbacks.onActivityPaused(activity);
        }
    }

    public static void dispatchActivityStoppedCompat(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : collect()) {
            callbacks.onActivityStopped(activity);
        }
    }

    public static void dispatchActivitySaveInstanceStateCompat(Activity activity, Bundle outState) {
        for (ActivityLifecycleCallbacksCompat callbacks : collect()) {
            callbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    public static void dispatchActivityDestroyedCompat(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : collect()) {
            callbacks.onActivityDestroyed(activity);
        }
    }

    /**
     * A snapshot of the stored callbacks, or an empty array from API 14 on or when none are stored.
     */
    private static ActivityLifecycleCallbacksCompat[] collect() {
        final Object[] callbacks = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? ActivityLifecycleCompat.collectActivityLifecycleCallbacks() : null;
        if (callbacks == null) {
            return new ActivityLifecycleCallbacksCompat[0];
        }
        final ActivityLifecycleCallbacksCompat[] result = new ActivityLifecycleCallbacksCompat[callbacks.length];
        System.arraycopy(callbacks, 0, result, 0, callbacks.length);
        return result;
    }
}
