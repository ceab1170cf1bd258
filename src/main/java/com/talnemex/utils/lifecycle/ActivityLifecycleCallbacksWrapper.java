/*
 * Adapts an ActivityLifecycleCallbacksCompat to the platform
 * Application.ActivityLifecycleCallbacks interface. Each of the seven lifecycle events is
 * forwarded to the wrapped object with its arguments unchanged. Identity also comes from the
 * wrapped object, so any two wrappers around one compat instance behave as the same callback.
 */
package com.talnemex.utils.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

/**
 * Implements wrapper of {@link ActivityLifecycleCallbacksCompat} as {@link android.app.Application.ActivityLifecycleCallbacks}
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class ActivityLifecycleCallbacksWrapper implements Application.ActivityLifecycleCallbacks{

    /**
     * Receives every forwarded event; equals and hashCode are also delegated to it.
     */
    private final ActivityLifecycleCallbacksCompat mCallbacks;

    public ActivityLifecycleCallbacksWrapper(ActivityLifecycleCallbacksCompat compat) {
        mCallbacks = compat;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        mCallbacks.onActivityCreated(activity, bundle);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mCallbacks.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mCallbacks.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCallbacks.onActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        mCallbacks.onActivitySaveInstanceState(activity, bundle);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mCallbacks.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mCallbacks.onActivityStopped(activity);
    }

    @Override
    public boolean equals(Object o) {
        // wrappers of the same callbacks are equal, so a fresh wrapper can unregister an earlier one
        if (o instanceof ActivityLifecycleCallbacksWrapper) {
            return mCallbacks.equals(((ActivityLifecycleCallbacksWrapper) o).mCallbacks);
        }
        // A non-wrapper argument is compared with the wrapped object directly, so a wrapper also
        // equals the raw compat instance it holds, as that instance's equals decides.
        return mCallbacks.equals(o);
    }

    @Override
    public int hashCode() {
        // Uses the wrapped object's hash so it stays consistent with equals, whether the
        // comparison is against another wrapper or the raw object.
        return mCallbacks.hashCode();
    }
}
