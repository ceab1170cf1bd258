/*
 * Records the activity that most recently received a created, started or resumed callback, along
 * with the time of that callback. The activity is dropped only when that same activity is
 * destroyed. Readers get the activity, a cast of it to a requested type, or its intent.
 */
package com.talnemex.baselib.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.utils.LogTv;

@Deprecated
public class LastActivityFoundCallback extends AbstractActivityLifecycleCallbacks {
	/**
	 * Stays -1 until the first callback; despite its name it is also updated on start and resume.
	 */
	private long mLastActivityCreateTime = -1;
	/**
	 * A strong reference that is held until the same activity is destroyed.
	 */
	private Activity mActivity;

	public Activity getLastStartedActivity() {
		return mActivity;
	}

	public <T extends Activity> T getLastStartedActivity(Class<T> clazz) {
		T activity = null;
		final Activity lastActivity = mActivity;
		if (lastActivity != null) {
			// A type mismatch is logged and returns null, the same result as having no activity.
			if (!clazz.isInstance(lastActivity)) {
				LogTv.d(this, " Should implement ", clazz.getCanonicalName());
			} else {
				activity = clazz.cast(lastActivity);
			}
		}
		return activity;
	}

	public Intent getLastStartedActivityIntent() {
		// With no activity an empty new Intent is returned, so callers never receive null.
		return mActivity == null ? new Intent() : mActivity.getIntent();
	}

	public long getLastActivityCreatedTime() {
		return mLastActivityCreateTime;
	}

	public boolean hasActivity() {
		return mActivity != null;
	}

	public boolean isEmpty() {
		return mActivity == null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		mLastActivityCreateTime = System.currentTimeMillis();
		mActivity = activity;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		mLastActivityCreateTime = System.currentTimeMillis();
		mActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mLastActivityCreateTime = System.currentTimeMillis();
		mActivity = activity;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Another activity's destruction leaves the field alone. For example, if activity A was
		// destroyed after B resumed, B stays recorded.
		if (mActivity == activity) {
			mActivity = null;
		}
	}
}
