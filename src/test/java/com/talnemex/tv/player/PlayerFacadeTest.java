/*
 * Tests the player facade that ApplicationBase.createMediaPlayer builds, with the backend chosen
 * by PlayerUtils' player type. Type 0 runs on the Android MediaPlayer, which Robolectric shadows;
 * setUp registers media info for the VOD URL there. Type 1 is the native player, which reads a
 * playlist from a local HTTP stub. Analytics intents are caught by a local broadcast receiver into
 * mAnalytics. Other tests cover PlayerUtils' settings and classifiers, the native exception
 * mapping and statistic encoding. Everything runs on Robolectric's main looper, which idle,
 * waitFor and drain advance.
 */
package com.talnemex.tv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.view.SurfaceView;

import com.talnemex.app.Analytics;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libtvmediaplayer.TalneMexMediaPlayerNative;
import com.talnemex.tv.states.AbstractMediaPlayerEventsListener;
import com.talnemex.tv.states.IMediaPlayerStateChangeListener;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.velsarix.MediaPlayerNativeCommon;
import com.velsarix.MediaPlayerNativeException;
import com.velsarix.MediaPlayerNativeStatistic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.HttpStub;

/** J5: the player facade as a host activity drives it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFacadeTest {

	/** A host screen: a surface, the player's listeners, and a state listener. */
	public static class HostActivity extends Activity implements IMediaPlayer.OnPreparedListener,
			IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnErrorListener, IMediaPlayerStateChangeListener {
		/**
		 * Each listener appends one entry, for example "prepared" or "state 4", in the order the
		 * player calls them.
		 */
		final List<String> events = new ArrayList<>();
		TalneMexMediaPlayer player;
		SurfaceView surface;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			surface = new SurfaceView(this);
			setContentView(surface);
		}

		void play(String url) throws IOException {
			// The facade comes from the application, so the player type set through PlayerUtils
			// decides its backend.
			player = ApplicationBase.getInstance().createMediaPlayer();
			player.addMediaPlayerStateChangeListener(this);
			player.setDataSource(url);
			player.setDisplay(surface.getHolder());
			player.prepareAsync();
			// wired while the player is already preparing
			player.setOnPreparedListener(this);
			player.setOnSeekCompleteListener(this);
			player.setOnErrorListener(this);
		}

		@Override
		public void onPrepared(IMediaPlayer mp) {
			// Playback starts from the prepared callback, the way a host screen would start it.
			events.add("prepared");
			player.start();
		}

		@Override
		public void onSeekComplete(IMediaPlayer mp) {
			events.add("seeked");
		}

		@Override
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			events.add("error " + what);
			// Returning true marks the error as handled by the host.
			return true;
		}

		@Override
		public void onMediaPlayerStateChanged(int oldState, int newState) {
			events.add("state " + newState);
		}
	}

	/**
	 * Only type 0 can play this URL, because setUp registers media info for it with
	 * ShadowMediaPlayer.
	 */
	private static final String VOD = "http://vod.example/movie.m3u8";
	private final List<String> mAnalytics = new ArrayList<>();
	private final BroadcastReceiver mAnalyticsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stores "action label", e.g. "playback/start Http", so whole sequences can be
			// compared as lists.
			mAnalytics.add(intent.getStringExtra(Analytics.KEY_EXTRA_ACTION) + " " + intent.getStringExtra(Analytics.KEY_EXTRA_LABEL));
		}
	};
	private HttpStub mStub;

	@Before
	public void setUp() throws IOException {
		// The stub serves the playlist the type 1 run plays and is stopped in tearDown.
		mStub = HttpStub.start(0, HttpStub.dataFolder());
		// One receiver hears both the timing and the action broadcasts.
		IntentFilter filter = new IntentFilter(Analytics.INTENT_FILTER_TIMINGS);
		filter.addAction(Analytics.INTENT_FILTER_ACTION);
		TvLocalBroadcastManager.getInstance().registerReceiver(mAnalyticsReceiver, filter);
		// The native class is set once, but each test still picks the backend through
		// PlayerUtils.setPlayerType.
		ApplicationBase.getInstance().setMediaPlayerClass(TalneMexMediaPlayerNative.class);
		// The platform player of type 0 knows the VOD URL: 60 s long, and it reports its video size once playing.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// Scheduled 1 ms into playback, the event reads the player's private video size listener
		// by reflection and reports 640×360. Tests wait for it with a 10 ms idle.
		info.scheduleEventAtOffset(1, new ShadowMediaPlayer.MediaEvent() {
			@Override
			public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
				MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
				l.onVideoSizeChanged(mp, 640, 360);
			}
		});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOD), info);
	}

	@After
	public void tearDown() {
		// The broadcast manager is a singleton, so without this each test's receiver would stay
		// registered.
		TvLocalBroadcastManager.getInstance().unregisterReceiver(mAnalyticsReceiver);
		mStub.stop();
	}

	@Test
	public void hostPlaysPausesSeeksAndReleasesOnAndroidAndNativePlayers() throws Exception {
		// Both backends must produce this same sequence of state numbers and callbacks, from
		// creation through seek to release.
		List<String> expected = Arrays.asList("state 0", "state 1", "state 2", "state 3", "prepared", "state 4", "state 6", "seeked", "state 8");
		String[] urls = { VOD, "http://localhost:" + mStub.port() + "/iphone/samples/bipbop/bipbopall.m3u8" };
		for (int type = 0; type <= 1; type++) {
			PlayerUtils.setPlayerType(type);
			mAnalytics.clear();
			// A new activity for each backend, so the second run's events and player are its own.
			HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
			host.play(urls[type]);
			waitFor(host.events, "prepared");
			assertEquals(type, host.player.getPlayerType());
			assertTrue(host.player.isPlaying());
			host.player.pause();
			host.player.seekTo(20000);
			waitFor(host.events, "seeked");
			assertEquals(20000, host.player.getCurrentPosition());
			host.player.release();
			// Delivers the state change and analytics broadcasts that release posts to the main
			// looper.
			idle();
			assertEquals("type " + type, expected, host.events);
			// Each backend reports exactly one start and one finish over HTTP.
			assertEquals(Arrays.asList("playback/start Http", "playback/finish Http"), mAnalytics);
		}
	}

	/** start, position, duration and the async pause/resume wait for the states the player's events set. */
	@Test
	public void statesControllerGatesCallsByState() throws Exception {
		PlayerUtils.setPlayerType(0);
		TalneMexMediaPlayer player = ApplicationBase.getInstance().createMediaPlayer();
		player.setDataSource(VOD);
		player.prepareAsync();
		// start before prepare has finished is not acted on: the player is not playing and the
		// duration is still 0.
		player.start();
		assertFalse(player.isPlaying());
		assertEquals(0, player.getDuration());
		idle();
		// After idle the platform player is prepared and reports the registered 60000 ms.
		assertEquals(60000, player.getDuration());
		player.start();
		player.pauseAsync(); // nothing has come from the playing player yet
		drain(player);
		assertTrue(player.isPlaying());
		// The 10 ms idle runs the event scheduled at 1 ms, so the video size is known when the
		// second pause is asked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		player.pauseAsync(); // the video size has come
		drain(player);
		assertFalse(player.isPlaying());
		player.resumeAsync();
		drain(player);
		assertTrue(player.isPlaying());
		// 61 s is past the 60000 ms duration, so playback reaches completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(player.isComplete());
		// start after completion restarts from position 0 and clears the complete flag.
		player.start();
		assertFalse(player.isComplete());
		assertEquals(0, player.getCurrentPosition());
		// The error is raised through the shadow of the private platform player. It must leave the
		// facade unprepared, with duration 0.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mPlayerImpl")).invokeErrorListener(1, 0);
		assertFalse(player.isPrepared());
		assertEquals(0, player.getDuration());
		player.release();
	}

	/** Listeners are attached as they are added and hear each event in order, after the state controller. */
	@Test
	public void eventsReachListenersInOrderOfAdding() throws Exception {
		PlayerUtils.setPlayerType(0);
		final TalneMexMediaPlayer player = ApplicationBase.getInstance().createMediaPlayer();
		final List<String> heard = new ArrayList<>();
		// Two listeners named a and b, so the expected list shows both the order of adding and the
		// order of events.
		for (final String name : new String[] { "a", "b" }) {
			player.addMediaPlayerEventsListener(new AbstractMediaPlayerEventsListener() {
				@Override
				public void onAttachMediaPlayer(IMediaPlayer p) {
					heard.add(name + " attached " + (p == player));
				}

				@Override
				public void onPrepared() {
					// isPrepared is already true inside the callback, which shows the state
					// controller hears the event before the listeners.
					heard.add(name + " prepared " + player.isPrepared());
				}
			});
		}
		player.setDataSource(VOD);
		player.prepareAsync();
		idle();
		assertEquals(Arrays.asList("a attached true", "b attached true", "a prepared true", "b prepared true"), heard);
		player.release();
	}

	/** With player_analytics on, a failed http playback is reported as such. */
	@Test
	public void statisticsReportFailedPlayback() throws Exception {
		PlayerUtils.setPlayerType(0);
		TalneMexMediaPlayer player = ApplicationBase.getInstance().createMediaPlayer();
		player.setDataSource(VOD);
		player.prepareAsync();
		idle();
		// An error with what = 100 after preparing yields a single finish report with the label
		// "Fail http".
		shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mPlayerImpl")).invokeErrorListener(100, 0);
		idle();
		assertEquals(Arrays.asList("playback/finish Fail http"), mAnalytics);
		player.release();
	}

	/** Players released after a seek asked for before the video size was known leave no worker thread behind. */
	@Test
	public void releasedPlayersLeaveNoThreads() throws Exception {
		PlayerUtils.setPlayerType(0);
		// Snapshot of every thread alive before the players are created, so only new threads are
		// counted afterwards.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		for (int i = 0; i < 3; i++) {
			TalneMexMediaPlayer player = ApplicationBase.getInstance().createMediaPlayer();
			player.setDataSource(VOD);
			player.prepareAsync();
			idle();
			// Seek and start come before the video size has arrived, which the test's javadoc
			// names as the case that could leave a thread.
			player.seekTo(20000);
			player.start();
			player.pauseAsync();
			drain(player);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the video size: the seek goes out
			Thread.sleep(500); // and playback restarts 200 ms later
			player.release();
		}
		// Gives released workers 200 ms to end before the check.
		Thread.sleep(200);
		List<String> left = new ArrayList<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// "pool-" is the prefix of thread names from Executors' default thread factory. Alive
			// new threads with that prefix are workers still running.
			if (!before.contains(thread) && thread.isAlive() && thread.getName().startsWith("pool-")) {
				left.add(thread.getName());
			}
		}
		// Comparing against an empty list puts the names of any leftover threads in the failure
		// message.
		assertEquals(new ArrayList<String>(), left);
	}

	/** A player rebuilt after a failure that cannot prepare again tells the host, though preparing released it. */
	@Test
	public void recreatedPlayerThatFailsToPrepareTellsTheHost() throws Exception {
		final List<String> heard = new ArrayList<>();
		// Every player this subclass creates throws IllegalStateException from prepareAsync, after
		// preparePlayer has wired it into the facade.
		TalneMexMediaPlayer player = new TalneMexMediaPlayer() {
			@Override
			protected IMediaPlayer createNewPlayer(String dataSource) throws IOException {
				IMediaPlayer impl = new AndroidMediaPlayer() {
					@Override
					public void prepareAsync() {
						throw new IllegalStateException();
					}
				};
				preparePlayer(impl);
				return impl;
			}
		};
		player.setDataSource(VOD);
		player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				heard.add("error " + what);
				// Returning false leaves the error unhandled, and the expected list shows the
				// facade then reports a completion too.
				return false;
			}
		});
		player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				heard.add("completion");
			}
		});
		player.recreateMediaPlayer();
		// The rebuilt player must report error -1010 and then a completion, in that order.
		assertEquals(Arrays.asList("error -1010", "completion"), heard);
	}

	/** The native layer's audio decoder failures keep their kind, and a stream statistic keeps its fields. */
	@Test
	public void nativeFailuresAndStatisticsKeepTheirDetail() {
		List<String> kinds = new ArrayList<>();
		// Codes -1001 down to -1004 must map, in this order, to the four audio codec failure
		// classes.
		for (int code = -1001; code >= -1004; code--) {
			kinds.add(MediaPlayerNativeException.failure(code, false).getClass().getSimpleName());
		}
		assertEquals(Arrays.asList("CodecAudioGeneralError", "CodecAudioException", "CodecAudioTimeoutError", "CodecAudioConfigError"), kinds);

		MediaPlayerNativeStatistic statistic = new MediaPlayerNativeStatistic();
		Parcel parcel = Parcel.obtain();
		// The statistic is pushed as an int followed by a semicolon-separated key=value string.
		parcel.writeInt(3);
		parcel.writeString("type=hls;stream=http://a.example/live.m3u8;duration=0");
		statistic.push(MediaPlayerNativeCommon.MEDIA_INFO_PLAYBACK_STATISTIC, parcel);
		String url64 = Base64.encodeToString("http://a.example/live.m3u8".getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
		// pull returns the same fields, with only the stream URL Base64-encoded without line
		// wrapping or padding.
		assertEquals(Arrays.asList("type=hls;stream=" + url64 + ";duration=0"), Arrays.asList(statistic.pull()));
	}

	@Test
	public void playerSettings() throws Exception {
		PlayerUtils.setPlayerType(2);
		// A temporary type overrides the stored one until it is set back to PLAYER_TYPE_UNDEFINED.
		PlayerUtils.setTemporaryPlayerType(3);
		assertEquals(3, PlayerUtils.getPlayerType());
		PlayerUtils.setTemporaryPlayerType(PlayerUtils.PLAYER_TYPE_UNDEFINED);
		assertEquals(2, PlayerUtils.getPlayerType());
		PlayerUtils.setPlayerType(0);
		assertEquals(2, PlayerUtils.getDRMPlayerType());
		// While the DRM player is forced, getPlayerType returns the DRM type, 2 here, instead of
		// the stored 0.
		PlayerUtils.forceDrmPlayer(true);
		assertEquals(2, PlayerUtils.getPlayerType());
		PlayerUtils.forceDrmPlayer(false);
		// Changing the DRM type leaves the stored player type of 0 in place.
		PlayerUtils.setDRMPlayerType(3);
		assertEquals(3, PlayerUtils.getDRMPlayerType());
		assertEquals(0, PlayerUtils.getPlayerType());
		PlayerUtils.setPlayerRender(PlayerUtils.PLAYER_RENDER_SURFACE_TEXTURE);
		assertEquals(PlayerUtils.PLAYER_RENDER_SURFACE_TEXTURE, PlayerUtils.getPlayerRender());
		// The player info flag starts unset and reads as set after setPlayerInfo.
		assertFalse(PlayerUtils.hasPlayerInfo());
		PlayerUtils.setPlayerInfo(PlayerUtils.PLAYER_INFO_ENABLE_SHOW);
		assertTrue(PlayerUtils.hasPlayerInfo());

		// A volume boost of 50% reaches the player the app creates.
		PlayerUtils.setVolumeBoost(50);
		TalneMexMediaPlayer player = ApplicationBase.getInstance().createMediaPlayer();
		player.setDataSource(VOD);
		player.prepareAsync();
		// The platform player is private to the facade and is read by reflection; prepareAsync has
		// already applied the boost to it.
		MediaPlayer impl = (MediaPlayer) ReflectionHelpers.getField(player, "mPlayerImpl");
		assertEquals(1.5f, shadowOf(impl).getLeftVolume(), 0f);
		player.release();
	}

	@Test
	public void sourceClassifiersFollowThePlayerType() {
		String hls = "https://a.example/live.m3u8";
		String dash = "http://a.example/m.mpd";
		String[] others = { dash, "http://a.example/s.ism/Manifest", "udp://239.0.0.1:1234", "http://uri.storage" };
		PlayerUtils.setPlayerType(0);
		// Type 0 accepts an rtsp URL but not an empty string.
		assertTrue(PlayerUtils.isSupportedSource("rtsp://a.example/x"));
		assertFalse(PlayerUtils.isSupportedSource(""));
		// Type 1 accepts HLS and rejects the DASH manifest, the "/Manifest" URL, udp multicast and
		// the "uri.storage" host.
		PlayerUtils.setPlayerType(1);
		assertTrue(PlayerUtils.isSupportedSource(hls));
		for (String s : others) {
			assertFalse(s, PlayerUtils.isSupportedSource(s));
		}
		// Type 2 accepts all four of those but not rtsp.
		PlayerUtils.setPlayerType(2);
		for (String s : others) {
			assertTrue(s, PlayerUtils.isSupportedSource(s));
		}
		assertFalse(PlayerUtils.isSupportedSource("rtsp://a.example/x"));
		assertTrue(PlayerUtils.isDASHSource("https://www.youtube.com/watch"));
		// A ".mpd" path over ftp is not DASH, so the scheme counts as well as the extension.
		assertFalse(PlayerUtils.isDASHSource("ftp://a.example/m.mpd"));
	}

	@Test
	public void closestBandwidthIsTheNearestPositiveVideoTrack() {
		PlayerTrackInfo[] tracks = {
				new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO, false, 1200, "eng", "eng", 0, 0, 0, 0),
				new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO, false, 0, null, null, 0, 0, 0, 1),
				new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO, false, 800, null, null, 640, 360, 0, 2),
				new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO, false, 1500, null, null, 1280, 720, 0, 3),
				new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO, false, 2200, null, null, 1920, 1080, 0, 4) };
		// The 1200 bps track that matches exactly is audio and is skipped. 1500 is 300 away
		// against 800's 400, so index 3 wins.
		assertEquals(3, PlayerUtils.findClosestBandwidthIndex(tracks, 1200));
		// 1850 is 350 from both 1500 and 2200, and the tie goes to the lower track at index 3.
		assertEquals(3, PlayerUtils.findClosestBandwidthIndex(tracks, 1850));
		// 0 maps to the lowest positive video bitrate, 800, at index 2. The zero-bitrate video
		// track is never chosen.
		assertEquals(2, PlayerUtils.findClosestBandwidthIndex(tracks, 0));
		// A negative request, or a list with no positive video track, gives -1.
		assertEquals(-1, PlayerUtils.findClosestBandwidthIndex(tracks, -1));
		assertEquals(-1, PlayerUtils.findClosestBandwidthIndex(Arrays.copyOf(tracks, 2), 1200));
	}

	private static void idle() {
		// Runs every task due now without moving the clock, so delayed events stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(List<String> events, String event) throws InterruptedException {
		// Gives up silently after 500 rounds of 10 ms looper time and 10 ms real time; a missing
		// event then shows up in the caller's assertions.
		for (int i = 0; i < 500 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Waits for the player's single worker thread to run what was queued so far. */
	private static void drain(TalneMexMediaPlayer player) throws Exception {
		// get() blocks until the empty task has run, which means every task queued before it has
		// finished. idle then delivers what those tasks posted to the main looper.
		player.mExecutor.submit(new Runnable() {
			@Override
			public void run() {
			}
		}).get();
		idle();
	}
}
