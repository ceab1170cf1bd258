/*
 * Checks three helpers that follow a native player playing a VOD playlist from a local HTTP stub:
 * a heartbeat service, a bandwidth info collector and an on-screen notification. Each test
 * prepares the player against the stub's master playlist and polls until a listener has recorded
 * an event. It then checks the hooks' timing or the text and visibility of the views the helper
 * fills in. JUnit builds a fresh instance per test, so every test gets its own player and stub,
 * and tearDown releases both afterwards.
 */
package com.talnemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.libtvmediaplayer.StorageServiceTest;
import com.talnemex.libtvmediaplayer.TalneMexMediaPlayerNative;
import com.talnemex.tv.fragments.PlayerBandwidthInfoFragment;
import com.talnemex.tv.player.PlayerBandwidthCollector;
import com.talnemex.tv.player.PlayerHeartbeatService;
import com.talnemex.tv.player.PlayerNotification;
import com.talnemex.tv.states.AbstractMediaPlayerEventsListener;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.widgets.BaseImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.HttpStub;

/** Overlays that follow a native player playing a VOD stream of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
	private final HttpStub mStub;
	private final TalneMexMediaPlayerNative mPlayer = new TalneMexMediaPlayerNative();
	/**
	 * Player callbacks write to this list while awaitEvent polls it with contains(), so every
	 * access goes through the synchronized wrapper.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

	public OverlaysTest() throws Exception {
		// Port 0 is passed and every URL is built from port(), so no test depends on a fixed port
		// number.
		mStub = HttpStub.start(0, HttpStub.dataFolder());
	}

	@After
	public void tearDown() {
		// Runs after every test, including the heartbeat test, which has already released the
		// player itself.
		mPlayer.release();
		mStub.stop();
	}

	private void prepareAsync() throws Exception {
		// The listener is added before setDataSource and prepareAsync, so the prepared callback
		// cannot fire before anything is listening for it.
		mPlayer.addMediaPlayerEventsListener(new AbstractMediaPlayerEventsListener() {
			@Override
			public void onPrepared() {
				mEvents.add("prepared");
			}
		});
		mPlayer.setDataSource("http://localhost:" + mStub.port() + "/storage/master.m3u8");
		mPlayer.prepareAsync();
	}

	/**
	 * Blocks by polling StorageServiceTest.await until the named event is in mEvents; the event
	 * string must match the listener's text exactly.
	 */
	private void awaitEvent(final String event) throws Exception {
		StorageServiceTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return mEvents.contains(event);
			}
		});
	}

	@Test
	public void heartbeatCallsItsHooksAtTheGivenInterval() throws Exception {
		final List<Long> beats = Collections.synchronizedList(new ArrayList<Long>());
		// The info provider asks for a 1300 ms heartbeat. The overridden hooks record "start" and
		// "end" in mEvents, and each timestamp in beats, with the start hook counting as the first
		// beat.
		mPlayer.addMediaPlayerEventsListener(new PlayerHeartbeatService(new PlayerHeartbeatService.PlayerInfoProvider() {
			public Bundle getPlayerStatArgs() {
				Bundle args = new Bundle();
				args.putInt(PlayerHeartbeatService.KEY_INTERVAL, 1300);
				return args;
			}
			public int getDuration() { return 20000; }
			public int getTimestamp() { return 0; }
		}) {
			@Override
			protected void onStartWatchingStream() { mEvents.add("start"); beats.add(System.currentTimeMillis()); }
			@Override
			protected void onHeartBeat() { beats.add(System.currentTimeMillis()); }
			@Override
			protected void onEndWatchingStream() { mEvents.add("end"); }
		});
		prepareAsync();
		awaitEvent("prepared");
		mPlayer.start();
		// Three timestamps means the start plus two heartbeats, which is enough for the two gaps
		// checked below.
		StorageServiceTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return beats.size() >= 3;
			}
		});
		// Releasing the player must call onEndWatchingStream, which is what the next wait looks
		// for.
		mPlayer.release();
		awaitEvent("end");
		// The count is taken after the end and rechecked after 1400 ms, longer than one 1300 ms
		// interval. A heartbeat still scheduled would have added a timestamp in that time.
		int count = beats.size();
		Thread.sleep(1400);
		// An exact string, so start must come only after prepared and each event must appear once.
		assertEquals("[prepared, start, end]", mEvents.toString());
		assertEquals("no beat after the end", count, beats.size());
		// Checks the gaps start→beat 1 and beat 1→beat 2. Each must be at least the 1300 ms
		// interval and under twice it, i.e. 1300 to 2599 ms.
		for (int i = 1; i < 3; i++) {
			long gap = beats.get(i) - beats.get(i - 1);
			assertTrue("beat " + i + " after " + gap + " ms", gap >= 1300 && gap < 2600);
		}
	}

	@Test
	public void bandwidthCollectorShowsResolutionTracksAndQos() throws Exception {
		// setup() takes the activity through create, start and resume, so its fullscreen_main
		// container exists before the collector adds a fragment to it.
		PlayerHost host = Robolectric.buildActivity(PlayerHost.class).setup().get();
		prepareAsync();
		// Built while preparation is still running; the object is not kept, and the test reaches
		// its work only through the fragment it puts in fullscreen_main.
		new PlayerBandwidthCollector(host, R.id.fullscreen_main, mPlayer);
		awaitEvent("prepared");
		// Runs everything posted to the main looper, such as fragment transactions and view
		// updates, before the fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View info = host.findFragmentById(R.id.fullscreen_main, PlayerBandwidthInfoFragment.class).getView();
		assertEquals("Resolution: 1280×720", text(info, R.id.bandwidth_info_resolution));
		// One line per track, with the playing one marked "> " and the others indented by two
		// spaces.
		assertEquals("  Audio only, 64 kbps, 0×0\n  270p, 400 kbps, 480×270\n> 720p, 1200 kbps, 1280×720",
				text(info, R.id.bandwidth_info_tracks));
		String qos = text(info, R.id.bandwidth_info_qos);
		assertTrue(qos, qos.contains("stream: 1200000") && qos.contains("r:1280x720"));

		// After release the collector must remove its fragment; the idle lets that removal run
		// before the lookup.
		mPlayer.release();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, host.findFragmentById(R.id.fullscreen_main, PlayerBandwidthInfoFragment.class));
	}

	@Test
	public void notificationShowsAudioOnlyAndLowConnection() throws Exception {
		PlayerHost host = Robolectric.buildActivity(PlayerHost.class).setup().get();
		// The notification finds its children by id, so each panel is built from view/id pairs
		// matching the ids it uses.
		LinearLayout audio = panel(host, new BaseImageView(host), R.id.logo, new TextView(host), R.id.mode, new TextView(host), R.id.mode_reason);
		LinearLayout buffering = panel(host, new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal),
				R.id.buffering_progress, new TextView(host), R.id.buffering);
		PlayerNotification notification = new PlayerNotification(audio, buffering);
		prepareAsync();
		awaitEvent("prepared");
		// The tracks are read from the prepared player, so the notification knows the real
		// bitrates when a bandwidth is selected.
		notification.setPlayer(mPlayer, mPlayer.getTracks());

		// Choosing the 64 kbps track brings up the audio-only panel with its reason; choosing the
		// 1.2 Mbit/s video track hides it again.
		notification.setSelectedBandwidth(64000, null);
		assertEquals(View.VISIBLE, audio.getVisibility());
		assertEquals("Audio only", text(audio, R.id.mode));
		assertEquals("The connection is too slow for video", text(audio, R.id.mode_reason));
		notification.setSelectedBandwidth(1200000, null);
		assertEquals(View.INVISIBLE, audio.getVisibility());

		// The paused player does not move on: the stream is buffering at 300 kbit/s of the 1.2 Mbit/s chosen.
		PreferenceUtil.setBandwidthValue(1200000);
		notification.show(300000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, buffering.getVisibility());
		// The expected progress of 25 equals 300000 of the chosen 1200000 expressed as a percent.
		assertEquals("Low connection speed (292 kbps), switch the quality to Auto", text(buffering, R.id.buffering));
		assertEquals(25, ((ProgressBar) buffering.findViewById(R.id.buffering_progress)).getProgress());
		notification.hide();
		assertEquals(View.INVISIBLE, buffering.getVisibility());
	}

	/**
	 * Takes alternating view and id arguments. An odd count throws ArrayIndexOutOfBoundsException,
	 * and a wrongly typed entry throws ClassCastException. The panel starts INVISIBLE, so a
	 * VISIBLE result can only come from the notification.
	 */
	private static LinearLayout panel(PlayerHost host, Object... viewsAndIds) {
		LinearLayout panel = new LinearLayout(host);
		for (int i = 0; i < viewsAndIds.length; i += 2) {
			((View) viewsAndIds[i]).setId((Integer) viewsAndIds[i + 1]);
			panel.addView((View) viewsAndIds[i]);
		}
		panel.setVisibility(View.INVISIBLE);
		host.main.addView(panel);
		return panel;
	}

	/**
	 * Shared with PlayerControlsTest through a static import. The view must exist and be a
	 * TextView, or the lookup fails with a null pointer or cast exception.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
