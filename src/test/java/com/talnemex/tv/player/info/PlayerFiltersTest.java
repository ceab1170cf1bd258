package com.talnemex.tv.player.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.PreferenceUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.HttpStub;

/** J6: the device filters the app downloads as it starts, and the retry that gives up. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFiltersTest {
	private static HttpStub sStub;

	/** The filter server (R.string.player_filters_url) is up, and this process has loaded no filters yet. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 80 may be held for a while by another test run on this machine.
		for (int i = 0; sStub == null; i++) {
			try {
				sStub = HttpStub.start();
			} catch (BindException e) {
				if (i == 600) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		ReflectionHelpers.setStaticField(PlayerInfo.class, "mInstance", null);
	}

	@AfterClass
	public static void stopServer() {
		sStub.stop();
	}

	@Test
	public void appStartAppliesThisDevicesFilterAndCachesIt() throws Exception {
		ApplicationBase app = ApplicationBase.getInstance();
		String switchPlayer = app.getString(R.string.switch_player);
		// "filter_hash" is the updater's last write.
		for (int i = 0; i < 500 && PreferenceUtil.getInt("filter_hash", -1) == -1; i++) {
			Thread.sleep(20);
		}
		// The third filter is this device's: the first is for older SDKs, the second for another model.
		assertEquals("extended_vlc", PreferenceUtil.getString(switchPlayer));
		assertEquals(Arrays.asList("mc_audio"), PreferenceUtil.readStringList(app.getString(R.string.preferences_decoders)));

		int downloads = downloads(sStub, "/player_filters.json");
		assertTrue(downloads >= 1);
		Bundle cached = PlayerInfo.getInstance().getPlayerExtrasSync();
		assertEquals(Arrays.asList("extended_vlc", "standart_hls"), cached.getStringArrayList(PlayerInfoUtils.KEY_AVAILABLE_PLAYERS));
		assertEquals(cached.getInt("filter_hash"), PreferenceUtil.getInt("filter_hash", -1));
		assertEquals(downloads, downloads(sStub, "/player_filters.json"));
	}

	/** A filter without a hash applies its default player once; the user's later choice then stays. */
	@Test
	public void filterWithoutHashKeepsTheUsersChoice() throws Exception {
		ApplicationBase app = ApplicationBase.getInstance();
		String switchPlayer = app.getString(R.string.switch_player);
		for (int i = 0; i < 500 && PreferenceUtil.getInt("filter_hash", -1) == -1; i++) {
			Thread.sleep(20);
		}
		Bundle filter = new Bundle();
		filter.putStringArrayList(PlayerInfoUtils.KEY_AVAILABLE_PLAYERS, new ArrayList<>(Arrays.asList("extended_vlc", "standart_hls")));
		new PlayerInfoPreferenceUpdater().call(filter);
		assertEquals("extended_vlc", PreferenceUtil.getString(switchPlayer));
		PreferenceUtil.setString(switchPlayer, "standart_hls");
		new PlayerInfoPreferenceUpdater().call(filter);
		assertEquals("standart_hls", PreferenceUtil.getString(switchPlayer));
	}

	/** A server that never answers 200: eight attempts in all, then the built-in players. */
	@Test
	public void retryGivesUpAfterEightAttemptsWithDefaults() throws Exception {
		HttpStub broken = HttpStub.start(0, new File("stubs/data/none"));
		try {
			PlayerInfo info = new PlayerInfo().setPlayerFiltersUrl("http://localhost:" + broken.port() + "/filters.json");
			Bundle extras = info.getPlayerExtrasSync();
			assertEquals(8, downloads(broken, "/filters.json"));
			assertEquals(Arrays.asList("standart_hls", "standart_rtsp"), extras.getStringArrayList(PlayerInfoUtils.KEY_AVAILABLE_PLAYERS));
		} finally {
			broken.stop();
		}
	}

	private static int downloads(HttpStub stub, String path) {
		int n = 0;
		for (HttpStub.Request r : stub.received()) {
			n += r.uri.equals(path) ? 1 : 0;
		}
		return n;
	}
}
