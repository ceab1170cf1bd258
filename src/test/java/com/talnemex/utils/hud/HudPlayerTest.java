package com.talnemex.utils.hud;

import static com.talnemex.utils.hud.HudDebugTest.hudWindow;
import static com.talnemex.utils.hud.HudDebugTest.idle;
import static com.talnemex.utils.hud.HudDebugTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libtvmediaplayer.TalneMexMediaPlayerNative;
import com.talnemex.test.TestApplication;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;
import stubserver.HttpStub;

/** The floating mini-player (HudPlayer, HudPlayerService) as a player screen hands a stream to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HudPlayerTest.RecordingApplication.class)
public class HudPlayerTest {
	/** The test app, keeping what the app's own storage hook is given. */
	public static class RecordingApplication extends TestApplication {
		final List<List<Object>> mPlayback = new ArrayList<>();

		@Override
		public void putPlaybackToStorage(String sourceID, int position, int duration, boolean offline) {
			mPlayback.add(Arrays.<Object>asList(sourceID, position, duration, offline));
			super.putPlaybackToStorage(sourceID, position, duration, offline);
		}
	}

	/** A player screen that uses the native player (as ActivityPlayerBase does) and goes to the HUD. */
	public static class HostActivity extends Activity {
		Boolean mGranted;

		void playInHud(final String url, final String id, final int duration) {
			ApplicationBase.getInstance().setMediaPlayerClass(TalneMexMediaPlayerNative.class);
			HudPlayer.requestHudPermissionsIfNeeded(this).subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean granted) {
					mGranted = granted;
					HudPlayer.getInstance().showHUD(HostActivity.this, new Intent(HostActivity.this, HostActivity.class),
							null, url, id, duration, 0, null);
				}
			});
		}
	}

	private static final int DURATION = 48500;
	private HttpStub mStub;
	private HostActivity mHost;
	private boolean mSurfaceCreated;

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		ShadowSettings.setCanDrawOverlays(true);
		// HudPlayer is process-wide: no service of an earlier test's Application
		HudPlayer.getInstance().mHud = null;
		mStub = HttpStub.start(0, HttpStub.dataFolder());
		mHost = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		HudPlayer.getInstance().closeHudAndReleasePlayer();
		HudPlayer.getInstance().mHud = null;
		mStub.stop();
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void showHudPlaysTheStreamInAnOverlayWithCloseFullScreenAndPause() throws Exception {
		HudPlayerService hud = showAndPlay("vod-1");
		// READ_PHONE_STATE was asked for through RxPermissions; Robolectric leaves it denied
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(mHost).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(Boolean.FALSE, mHost.mGranted);
		// the app went to the background
		assertTrue(shadowOf(mHost.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		View window = hudWindow();
		assertSame(hud.mHUDView, window);
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) window.getLayoutParams()).type);
		// in the foreground with a notification Android takes: a channel of its own and a small icon
		Notification notification = shadowOf(hud).getLastForegroundNotification();
		assertNotNull(((NotificationManager) hud.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel(notification.getChannelId()));
		assertNotNull(notification.getSmallIcon());
		int position = hud.getTimestamp();
		idleFor(1000);
		assertTrue(hud.getTimestamp() >= position + 900);

		tap(window, 120, 60);
		HudDebugTest.screenshot(window, "hud-player-window.png");
		tap(window, 120, 105); // pause
		position = waitUntilStill(hud);
		idleFor(1000);
		assertEquals(position, hud.getTimestamp());

		tap(window, 210, 30); // close
		assertFalse(HudPlayer.getInstance().isHudActive());
		assertNull(hudWindow());
		assertTrue(shadowOf(hud).isForegroundStopped());
		assertEquals(Arrays.<Object>asList("vod-1", position, DURATION, false),
				((RecordingApplication) RuntimeEnvironment.getApplication()).mPlayback.get(0));
	}

	/** Screen off closes the HUD unless the chosen quality is audio only (no picture to lose). */
	@Test
	public void screenOffClosesTheHudUnlessAudioOnlyAndFullScreenReturnsToThePlayer() throws Exception {
		PreferenceUtil.setBandwidthValue(64000); // the variant without a resolution
		showAndPlay("vod-2");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(HudPlayer.getInstance().isHudActive());

		tap(hudWindow(), 120, 60);
		tap(hudWindow(), 30, 30); // full screen
		assertFalse(HudPlayer.getInstance().isHudActive());
		Intent back = shadowOf(mHost.getApplication()).getNextStartedActivity();
		while (back.hasCategory(Intent.CATEGORY_HOME)) {
			back = shadowOf(mHost.getApplication()).getNextStartedActivity();
		}
		assertEquals(HostActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		PreferenceUtil.setBandwidthValue(800000); // 640x360
		showAndPlay("vod-3");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(HudPlayer.getInstance().isHudActive());
	}

	/** Opening the HUD fails once (the player handed over throws); the next request opens it. */
	@Test
	public void hudOpensAgainAfterAFailedOpen() throws Exception {
		TalneMexMediaPlayer failsOnce = new TalneMexMediaPlayer() {
			boolean mFailed;

			@Override
			public void onSurfaceChangePrepare() {
				if (!mFailed) {
					mFailed = true;
					throw new IllegalStateException("not ready");
				}
			}
		};
		HudPlayer.getInstance().showHUD(mHost, new Intent(mHost, HostActivity.class), failsOnce,
				"http://localhost:" + mStub.port() + "/hud/vod.m3u8", "vod-4", DURATION, 0, null);
		idle();
		assertFalse(HudPlayer.getInstance().isHudActive());
		// the failed service is let go, so the next request binds anew (Android connects a bound
		// connection only once) and no half-open window stays on the screen
		assertTrue(shadowOf(mHost.getApplication()).getBoundServiceConnections().isEmpty());
		assertNull(hudWindow());
		showAndPlay("vod-5");
	}

	/** Shows the HUD, lets the system create its surface once, and waits until the stream plays. */
	private HudPlayerService showAndPlay(String id) throws InterruptedException {
		mHost.playInHud("http://localhost:" + mStub.port() + "/hud/vod.m3u8", id, DURATION);
		idle();
		HudPlayerService hud = HudPlayer.getInstance().mHud;
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(hud.getSurfaceView())).getFakeSurfaceHolder();
		if (!mSurfaceCreated) {
			mSurfaceCreated = true;
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		}
		for (int i = 0; i < 1500 && hud.getTimestamp() <= 0; i++) { // up to 30 s for a slow first load
			Thread.sleep(20);
			idleFor(40);
		}
		assertTrue(HudPlayer.getInstance().isHudActive());
		assertTrue(hud.getTimestamp() > 0);
		return hud;
	}

	/** The position once it stops moving (pause runs on the player's executor). */
	private static int waitUntilStill(HudPlayerService hud) throws InterruptedException {
		int last = -1;
		for (int i = 0; i < 100 && hud.getTimestamp() != last; i++) {
			last = hud.getTimestamp();
			Thread.sleep(20);
			idleFor(100);
		}
		return last;
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
