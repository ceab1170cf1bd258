package com.talnemex.baselib;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A screen of an app built on the library; the receivers' caller in these tests. */
public class Host extends BaseSupportActivity {

	@Override
	protected void addNoUiFragments(FragmentManager fragmentManager) {
	}

	@Override
	protected void addUiFragments(FragmentManager fragmentManager) {
	}

	static void send(Intent intent) {
		TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
		idle();
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The local receivers live in the process-wide LocalBroadcastManager, where earlier tests'
	 * Applications left theirs: of the library's, only the newest of each action (this
	 * Application's) stays.
	 */
	@SuppressWarnings("unchecked")
	static void dropStaleReceivers() throws Exception {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		List<BroadcastReceiver> stale = new ArrayList<BroadcastReceiver>();
		for (List<Object> records : ((Map<String, List<Object>>) field(manager, "mActions")).values()) {
			for (Object record : records.subList(0, records.size() - 1)) {
				BroadcastReceiver receiver = (BroadcastReceiver) field(record, "receiver");
				if (receiver.getClass().getName().startsWith("com.talnemex.baselib.")) {
					stale.add(receiver);
				}
			}
		}
		for (BroadcastReceiver receiver : stale) {
			manager.unregisterReceiver(receiver);
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
