package com.talnemex.baselib.recievers.launchers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.baselib.activity.ActivityTags;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseLibInit;
import com.talnemex.baselib.app.LastActivityFoundCallback;

/**
 * Opens the settings activity (registered under {@link ActivityTags#PREFERENCES}) over the last
 * started activity, passing on the request's extras. A request stamped with
 * {@link BaseLibInit#INTENT_KEY_TASK_CREATE_TIME} is dropped when an activity was created or
 * shown after that time, unless {@link BaseLibInit#INTENT_KEY_FORCE_LAUNCH} is true.
 */
public class SettingsLauncher extends BroadcastReceiver {

    private final LastActivityFoundCallback mLastActivity;

    public SettingsLauncher(LastActivityFoundCallback lastActivity) {
        mLastActivity = lastActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Activity activity = mLastActivity.getLastStartedActivity();
        final Class<? extends Activity> settings = ApplicationBase.getInstance().getActivityClass(ActivityTags.PREFERENCES);
        if (activity == null || settings == null) {
            return;
        }
        final long createTime = intent.getLongExtra(BaseLibInit.INTENT_KEY_TASK_CREATE_TIME, Long.MAX_VALUE);
        final boolean force = intent.getBooleanExtra(BaseLibInit.INTENT_KEY_FORCE_LAUNCH, false);
        if (force || createTime >= mLastActivity.getLastActivityCreatedTime()) {
            final Intent launch = new Intent(activity, settings);
            if (intent.getExtras() != null) {
                launch.putExtras(intent.getExtras());
            }
            activity.startActivity(launch);
        }
    }
}
