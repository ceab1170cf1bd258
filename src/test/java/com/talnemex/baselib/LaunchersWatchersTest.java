/*
 * Runs the library's settings launcher and its connection and storage watchers inside a Host
 * activity, under an app that maps the preferences tag to a stub Settings activity. Each test
 * first drops library receivers left by earlier tests' Applications and then builds a fresh Host,
 * so broadcasts reach only this run's receivers. Local broadcasts go through Host.send, system
 * broadcasts through the Application's sendBroadcast followed by Host.idle. Results are read from
 * the Host's started activities, from callback lists on the ConnectionManager and
 * StorageMountManager singletons, or from their current state. Callbacks are removed in finally
 * blocks because those singletons are static and stay alive after a test.
 */
package com.talnemex.baselib;

import static com.talnemex.baselib.Host.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.talnemex.baselib.activity.ActivityTags;
import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.baselib.app.BaseLibInit;
import com.talnemex.baselib.recievers.StorageMountManager;
import com.talnemex.test.TestApplication;
import com.talnemex.utils.ConnectionManager;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** J18: the settings launcher and the connection and storage watchers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchersWatchersTest.AppWithSettings.class)
public class LaunchersWatchersTest {

	/** The app registers its settings screen, as the launcher expects. */
	public static class AppWithSettings extends TestApplication {
		@Override
		protected void initActivities(Map<String, Class<? extends Activity>> activities) {
			// The base mappings are kept and only the preferences tag is added, since the launcher
			// looks the settings screen up under that tag.
			super.initActivities(activities);
			activities.put(ActivityTags.PREFERENCES, Settings.class);
		}
	}

	/**
	 * Empty; it exists only as a start target whose class name the tests compare.
	 */
	public static class Settings extends Activity {
	}

	/** The app's files folder, then a card folder that the app may read but not write. */
	public static class ReadOnlyCardApp extends AppWithSettings {
		@Override
		public File[] getExternalFilesDirs(String type) {
			// The card folder sits beside the primary files folder and reports canWrite false,
			// while mkdirs makes it really exist and so readable.
			File primary = super.getExternalFilesDirs(type)[0];
			File card = new File(primary.getParentFile(), "card") {
				@Override
				public boolean canWrite() {
					return false;
				}
			};
			card.mkdirs();
			return new File[]{primary, card};
		}
	}

	private Host mHost;

	@Before
	public void setUp() throws Exception {
		// Must run before the Host is built, while the receivers of this Application are still the
		// newest of each action.
		Host.dropStaleReceivers();
		mHost = Robolectric.buildActivity(Host.class).setup().get();
	}

	@Test
	public void settingsRequestOpensSettingsOverLastScreen() {
		// Extras of the request are expected to be copied onto the started settings intent.
		send(new Intent(BaseLibInit.INTENT_ACTION_ACTIVITY_SETTINGS).putExtra("section", "video"));
		Intent started = shadowOf(mHost).getNextStartedActivity();
		assertEquals(Settings.class.getName(), started.getComponent().getClassName());
		assertEquals("video", started.getStringExtra("section"));
	}

	/** A request made before the last screen appeared is dropped, unless forced. */
	@Test
	public void staleSettingsRequestIsDroppedUnlessForced() {
		// A task creation time of 1 ms is earlier than the Host's, so the request counts as made
		// before the last screen appeared.
		send(new Intent(BaseLibInit.INTENT_ACTION_ACTIVITY_SETTINGS).putExtra(BaseLibInit.INTENT_KEY_TASK_CREATE_TIME, 1L));
		assertNull(shadowOf(mHost).getNextStartedActivity());
		send(new Intent(BaseLibInit.INTENT_ACTION_ACTIVITY_SETTINGS).putExtra(BaseLibInit.INTENT_KEY_TASK_CREATE_TIME, 1L)
				.putExtra(BaseLibInit.INTENT_KEY_FORCE_LAUNCH, true));
		assertEquals(Settings.class.getName(), shadowOf(mHost).getNextStartedActivity().getComponent().getClassName());
	}

	/** Connectivity changes are relayed locally and change the connection status its callbacks see. */
	@Test
	public void networkChangesAreRelayedAndReported() {
		final List<Integer> statuses = new ArrayList<Integer>();
		// A one-element array, because the anonymous receiver cannot assign to a local variable.
		final int[] relayed = {0};
		TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				relayed[0]++;
			}
		}, new IntentFilter(ApplicationInitBase.INTENT_FILTER_CONNECTION_CHANGED));
		ConnectionManager.ConnectionStatusChangedCallback callback = new ConnectionManager.ConnectionStatusChangedCallback() {
			@Override
			public void onConnectionStatusChanged(int status) {
				statuses.add(status);
			}
		};
		ConnectionManager.getInstance().addCallback(callback);
		try {
			Intent offline = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
			Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// The sequence goes offline, then Wi-Fi connected, then offline again; earlier
			// statuses may already be in the list, so only the last two are compared.
			for (Intent intent : Arrays.asList(offline, wifi, offline)) {
				RuntimeEnvironment.getApplication().sendBroadcast(intent);
				Host.idle();
			}
			assertEquals(Arrays.asList(ConnectionManager.CONNECTED_WIFI, ConnectionManager.DISCONNECTED),
					statuses.subList(statuses.size() - 2, statuses.size()));
			// Of the three system broadcasts, two are expected to be relayed as local
			// connection-changed broadcasts.
			assertEquals(2, relayed[0]);
		} finally {
			ConnectionManager.getInstance().removeCallback(callback);
		}
	}

	/** No-connectivity clears every network, so losing Wi-Fi afterwards leaves the device offline. */
	@Test
	public void offlineForgetsTheMobileNetwork() {
		Intent mobile = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		Intent offline = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		Intent wifiLost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(mobile);
		Host.idle();
		// A connected mobile network alone makes the status CONNECTED, which sets up the case
		// where offline must clear it.
		assertEquals(ConnectionManager.CONNECTED, ConnectionManager.getInstance().getStatus());
		for (Intent intent : Arrays.asList(offline, wifiLost)) {
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
			Host.idle();
		}
		// Had the offline broadcast kept the mobile network, losing Wi-Fi would have left the
		// status CONNECTED.
		assertEquals(ConnectionManager.DISCONNECTED, ConnectionManager.getInstance().getStatus());
	}

	/** Only the folders the app can write are offered for storage. */
	@Test
	@Config(application = ReadOnlyCardApp.class)
	public void readOnlyCardIsNotListedAsWritable() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/card")));
		Host.idle();
		File primary = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
		// Only the primary path is expected, since the card folder reports canWrite false.
		assertEquals(Collections.singletonList(primary.getAbsolutePath()), StorageMountManager.getInstance().getStorages());
	}

	@Test
	public void storageMountsAreReported() {
		final List<String> events = new ArrayList<String>();
		StorageMountManager.StorageCallback callback = new StorageMountManager.StorageCallback() {
			@Override
			public void onMediaMountStatusChanged(String mediaPath, boolean state) {
				events.add(mediaPath + " " + state);
			}
		};
		StorageMountManager.getInstance().addCallback(callback);
		try {
			// Both broadcasts are sent before one idle, so the callback must see them in sending
			// order; the path is the URI string as sent, with true for mounted and false for
			// unmounted.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb1")));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/usb1")));
			Host.idle();
			assertEquals(Arrays.asList("file:///mnt/usb1 true", "file:///mnt/usb1 false"), events);
		} finally {
			StorageMountManager.getInstance().removeCallback(callback);
		}
	}
}
