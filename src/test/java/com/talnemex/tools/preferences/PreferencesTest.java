/*
 * Tests typed preferences (int, boolean, long, string) over the SharedPreferences that
 * ApplicationBase holds, checking stored values, defaults and when change notices fire. mChanges
 * counts notices from the preference listener or a local broadcast receiver, and each assertion on
 * it traces how many changes an earlier step caused.
 */
package com.talnemex.tools.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.talnemex.api.ServerUrl;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tools.dev.console.DevConsole;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Typed preferences over the store that ApplicationBase hands to Preferences at start. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Read once per test instance; the last test swaps the store out and puts this one back.
	 */
	private final SharedPreferences mStore = ApplicationBase.getInstance().getSharedPreferences();
	private int mChanges;
	private final TvPreference.OnPreferenceChangedListener mListener = new TvPreference.OnPreferenceChangedListener() {
		@Override
		public void onPreferenceChanged() {
			mChanges++;
		}
	};

	@Test
	public void typedPreferencesStoreNotifyAndReload() {
		IntPreference count = new IntPreference("test_int", 3, mListener);
		count.setValue(7);
		new BooleanPreference("test_bool").setValue(true);
		new LongPreference("test_long").setValue(1L << 40);
		new StringPreference("test_string").setValue("text");

		// Only count has the listener, so its move from default 3 to 7 is the one change counted.
		assertEquals(1, mChanges);
		assertEquals(7, mStore.getInt("test_int", 0));
		assertEquals(Integer.valueOf(7), new IntPreference("test_int", 3).getValue());
		assertTrue(new BooleanPreference("test_bool").getValue());
		assertEquals(Long.valueOf(1L << 40), new LongPreference("test_long").getValue());
		assertEquals("text", new StringPreference("test_string").getValue());

		count.resetDefault();
		assertEquals(Integer.valueOf(3), count.getValue());
		// Resetting removes the key instead of writing 3, and it counts as a second change.
		assertFalse(mStore.contains("test_int"));
		assertEquals(2, mChanges);
	}

	/** The console sets the API host; ServerUrl stores it and announces each change locally. */
	@Test
	public void serverUrlFromTheConsoleIsStoredAndAnnounced() {
		// Reset before the receiver is registered, so that this reset is not counted.
		ServerUrl.getInstance().resetDefault();
		BroadcastReceiver host = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mChanges++;
			}
		};
		TvLocalBroadcastManager.getInstance().registerReceiver(host, new IntentFilter(ServerUrl.ACTION_URL_CHANGED));

		assertTrue(DevConsole.getInstance().processCommand("#dev-host-set example.org/api"));
		// Idling the main looper delivers the posted broadcast and toast before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://example.org/api", ServerUrl.getInstance().getValue());
		assertEquals("http://example.org/api", mStore.getString("pref_api_server_url", null));
		assertEquals("New host: http://example.org/api", ShadowToast.getTextOfLatestToast());
		assertEquals(1, mChanges);

		assertTrue(DevConsole.getInstance().processCommand("#dev-host-default"));
		shadowOf(Looper.getMainLooper()).idle();
		TvLocalBroadcastManager.getInstance().unregisterReceiver(host);
		assertEquals("", ServerUrl.getInstance().getValue());
		assertEquals(2, mChanges);
	}

	@Test
	public void listenerFiresOnlyOnChange() {
		StringPreference name = new StringPreference("test_name", "a", mListener);
		// Equal but distinct strings: the second set stays silent, so values are compared by
		// equality.
		name.setValue(new String("b"));
		name.setValue(new String("b"));
		LongPreference size = new LongPreference("test_size", 0L, mListener);
		size.setValue(1000L);
		size.setValue(1000L);
		size.resetDefault();
		size.resetDefault();
		// Trace: a to b counts 1, repeated b none, 0 to 1000 counts 2, repeated 1000 none, first
		// reset counts 3, second reset none.
		assertEquals(3, mChanges);

		// A new default moves only a value still at the default.
		IntPreference level = new IntPreference("test_level", 1, mListener);
		level.setDefaultValue(2);
		assertEquals(Integer.valueOf(2), level.getValue());
		level.setValue(5);
		level.setDefaultValue(4);
		assertEquals(Integer.valueOf(5), level.getValue());
		// The default 1 to 2 counts 4, setting 5 counts 5, and default 4 leaves the set 5 without
		// a notice.
		assertEquals(5, mChanges);
	}

	@Test
	public void preferencesBuiltBeforeTheStoreSyncWhenItArrives() {
		mStore.edit().putInt("test_queued", 9).putInt("test_set_early", 9).commit();
		// Without a store, preferences built now keep their values in memory until one arrives.
		Preferences.getInstance().setSharedPreferences(null);
		try {
			IntPreference queued = new IntPreference("test_queued", 1, mListener);
			IntPreference setEarly = new IntPreference("test_set_early", 1);
			setEarly.setValue(5);
			assertEquals(Integer.valueOf(1), queued.getValue());

			Preferences.getInstance().setSharedPreferences(mStore);
			assertEquals(Integer.valueOf(9), queued.getValue());
			// queued loads the stored 9, one counted change, while setEarly keeps the 5 set
			// earlier over the stored 9.
			assertEquals(1, mChanges);
			assertEquals(Integer.valueOf(5), setEarly.getValue());
		} finally {
			// Restores the store even when an assert fails, so later tests find it in place.
			Preferences.getInstance().setSharedPreferences(mStore);
		}
	}
}
