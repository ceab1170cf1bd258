/*
 * Each lifecycle method shown here has an empty body, so a subclass can react to one event, such
 * as an activity being destroyed, without writing the others.
 */
package com.talnemex.baselib.app;

import android.app.Activity;
import android.os.Bundle;

import com.talnemex.utils.lifecycle.ActivityLifecycleCallbacksCompat;

/**
 * Lifecycle callbacks with empty bodies, so subclasses override only the events they need.
 */
public abstract class AbstractActivityLifecycleCallbacks implements ActivityLifecycleCallbacksCompat {

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	/**
	 * An empty body puts nothing into outState; an override may add values there, and they come
	 * back as savedInstanceState in onActivityCreated.
	 */
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
