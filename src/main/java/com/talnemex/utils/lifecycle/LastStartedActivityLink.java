/*
 * Remembers the most recent activity that was created, started or resumed, once the singleton is
 * registered as lifecycle callbacks. The reference is weak, so it never keeps an activity alive.
 * getActivity returns null once that activity has been collected.
 */
package com.talnemex.utils.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;

import java.lang.ref.WeakReference;

public class LastStartedActivityLink extends AbstractActivityLifecycleCallbacks {
    private static final LastStartedActivityLink INSTANCE = new LastStartedActivityLink();

    /**
     * Starts empty, so getActivity returns null before any event arrives.
     */
    private static WeakReference<Activity> sActivity = new WeakReference<Activity>(null);

    public static LastStartedActivityLink getInstance() {
        return INSTANCE;
    }

    private LastStartedActivityLink() {
    }

    public static Activity getActivity() {
        return sActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        save(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        save(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        save(activity);
    }

    private void save(Activity activity) {
        // Each event replaces the reference. Pause, stop and destroy never clear it, so
        // getActivity can return an activity that is no longer visible.
        sActivity = new WeakReference<Activity>(activity);
    }
}
