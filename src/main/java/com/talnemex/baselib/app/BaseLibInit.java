/*
 * Default initialization step, run from ApplicationBase.onCreate. It registers the base library's
 * local-broadcast receivers for settings, web targets, feedback logs, page URLs, SMS and auth
 * results, plus a system receiver for connectivity changes. It also stores the new RecieverCache
 * in the app's mPageCache, which getPageCache returns. Each run of init registers a fresh set of
 * receivers.
 */
package com.talnemex.baselib.app;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.talnemex.baselib.recievers.FeedbackReciever;
import com.talnemex.baselib.recievers.HandleWebTargetReciever;
import com.talnemex.baselib.recievers.MessageRecieverBase;
import com.talnemex.baselib.recievers.RecieverCache;
import com.talnemex.baselib.recievers.SystemNetworkChangeReceiver;
import com.talnemex.baselib.recievers.UserMessageRecieverBase;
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
		// A separate tracker from ApplicationBase's own, so that the settings launcher and the
		// user-message receiver can find the last activity.
		LastActivityFoundCallback lastActivityFoundCallback = new LastActivityFoundCallback();
		ActivityLifecycleCompat.registerActivityLifecycleCallbacks(app, lastActivityFoundCallback);

		// Registered with a plain filter, so its priority is the IntentFilter default.
		broadcastManager.registerReceiver(new SettingsLauncher(lastActivityFoundCallback),
				new IntentFilter(INTENT_ACTION_ACTIVITY_SETTINGS));
		registerReciever(broadcastManager, new HandleWebTargetReciever(app), 0, INTENT_FILTER_WEB_TARGET_HANDLER);
		registerReciever(broadcastManager, new FeedbackReciever(app), 0, INTENT_FILTER_SEND_LOG);
		// The assignment inside the call makes the registered receiver the same object that
		// getPageCache later returns.
		registerReciever(broadcastManager, app.mPageCache = new RecieverCache(), 0, INTENT_FILTER_SEND_URL);
		registerReciever(broadcastManager, new MessageRecieverBase(app), 0, ACTION_SMS_RECEIVED);
		registerReciever(broadcastManager, new UserMessageRecieverBase(app, lastActivityFoundCallback), 0,
				INTENT_FILTER_USER_AUTH_RESULT);
		// Registered on the application context rather than the local manager, because
		// connectivity changes are system broadcasts that a local manager does not deliver.
		app.registerReceiver(new SystemNetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
