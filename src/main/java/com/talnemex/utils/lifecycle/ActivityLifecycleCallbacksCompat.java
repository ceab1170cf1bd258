package com.talnemex.utils.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Same callbacks as {@link android.app.Application.ActivityLifecycleCallbacks}, usable on every API
 * level through {@link ActivityLifecycleCompat}.
 */
public interface ActivityLifecycleCallbacksCompat {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);
}
