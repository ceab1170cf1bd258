package com.talnemex.baselib.app;

import android.content.IntentFilter;

import com.talnemex.baselib.recievers.launchers.SettingsLauncher;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;

public class BaseLibInit extends ApplicationInitBase<ApplicationBase> {

	public static final String INTENT_ACTION_MAIN_LAUNCHER = ".main_launcher";
	public static final String INTENT_ACTION_ACTIVITY_SETTINGS = ".activity_set";
	public static final String INTENT_ACTION_ACTIVITY_REGISTRATION = ".activity_reg";
	public static final String INTENT_KEY_TASK_CREATE_TIME = "creTime";
	public static final String INTENT_KEY_FORCE_LAUNCH = "forceLaunch";
	public static final String PKG = "";

	@Override
	protected void init(ApplicationBase app) {
		TvLocalBroadcastManager broadcastManager = TvLocalBroadcastManager.getInstance();
		// A separate tracker from ApplicationBase's own, so that the settings launcher can find
		// the last activity.
		LastActivityFoundCallback lastActivityFoundCallback = new LastActivityFoundCallback();
		ActivityLifecycleCompat.registerActivityLifecycleCallbacks(app, lastActivityFoundCallback);

		broadcastManager.registerReceiver(new SettingsLauncher(lastActivityFoundCallback),
				new IntentFilter(INTENT_ACTION_ACTIVITY_SETTINGS));
	}
}
