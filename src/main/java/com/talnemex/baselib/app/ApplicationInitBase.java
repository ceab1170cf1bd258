/*
 * Base class for initialization steps that run against the typed application singleton. Whether it
 * is triggered as a Runnable or as a BroadcastReceiver, it ignores the context and intent and
 * calls init with ApplicationBase.getTypedInstance(). Helpers build priority intent filters and
 * register receivers on the local broadcast manager.
 */
package com.talnemex.baselib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.utils.TvLocalBroadcastManager;

public abstract class ApplicationInitBase<T extends ApplicationBase> extends BroadcastReceiver implements Runnable {

	public static final String INTENT_FILTER_USER_AUTH_RESULT = ".handle_user_auth_result";

	public static final String INTENT_FILTER_PUSH_TOKEN_CREATED = "if_push_token_created";

	public static final String INTENT_FILTER_WEB_TARGET_HANDLER = ".handle_web_target";

	public static final String INTENT_FILTER_SEND_LOG = ".handle_send_log";

	public static final String ACTION_SMS_RECEIVED = "sms_received";

	public static final String INTENT_FILTER_SEND_URL = ".page_send_url";

	public static final String INTENT_FILTER_ACTION = ".handle_action";

	public static final String INTENT_FILTER_CUSTOM_SHARE = ".custom_share";

	public static final String INTENT_FILTER_CONNECTION_CHANGED = ".handle_connection_changed";

	@Override
	public void run() {
		// If the application is not a T, the unchecked cast fails here with a ClassCastException.
		T app = ApplicationBase.getTypedInstance();
		init(app);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		T app = ApplicationBase.getTypedInstance();
		init(app);
	}

	/**
	 * All given actions go into one filter that shares a single priority.
	 */
	protected IntentFilter buildIntentFilter(final int priority, final String... actions) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.setPriority(priority);
		for (String action : actions) {
			intentFilter.addAction(action);
		}
		return intentFilter;
	}

	protected void registerReciever(TvLocalBroadcastManager broadcastManager, BroadcastReceiver broadcastReceiver,
			int priority, String... actions) {
		IntentFilter intentFilter = buildIntentFilter(priority, actions);
		intentFilter.setPriority(priority);
		broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
	}

	protected abstract void init(T app);

}
