/*
 * Runs the player verification flow end to end. Play in MainActivity starts ActivityPlayerVerify
 * for a result. The activity plays streams from an HttpStub server through ShadowMediaPlayer,
 * shows a results list, and can send a zipped log through a share chooser. setUp starts the
 * server, calls StartRun.deviceLog, and gives every media source the duration StartRun.durationOf
 * returns, with a 500 ms preparation delay. Time moves through tick, which advances the main
 * looper's clock and sleeps briefly in real time so that server and player threads keep up. The
 * tests cover the full scenario, the network-only run with log sending and return to MainActivity,
 * the activity scenario, an http VIEW intent with replay after an error, and SurfaceView replay
 * after a stop.
 */
package com.talnemex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.libtvmediaplayer.verification.player.ActivityPlayerBase;
import com.talnemex.libtvmediaplayer.verification.player.ActivityPlayerVerify;
import com.talnemex.logcat.app.LogSender;
import com.talnemex.tv.player.PlayerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.HttpStub;

/** Play from MainActivity: the player verification, its results, and sending the logs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRun.Browser.class)
public class PlayerVerificationTest {
	private HttpStub mServer;

	@Before
	public void setUp() throws Exception {
		mServer = HttpStub.start();
		StartRun.deviceLog();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Durations are looked up by the data source's string form.
				return new ShadowMediaPlayer.MediaInfo(StartRun.durationOf(dataSource.toString()), 500);
			}
		});
	}

	@After
	public void tearDown() {
		mServer.stop();
		// ShadowLog.stream is static, so it is cleared here rather than left for the next test.
		ShadowLog.stream = null;
	}

	@Test
	public void playRunsEveryTestInOrderAndShowsWhatHappened() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.play).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ActivityPlayerVerify.class.getName(), started.intent.getComponent().getClassName());
		// This is the type Play requests; with it the run has the six tests listed in the results
		// below.
		assertEquals(3, started.intent.getIntExtra(ActivityPlayerVerify.TYPE_KEY, 0));

		ActivityPlayerVerify verify = Robolectric.buildActivity(ActivityPlayerVerify.class, started.intent).setup().get();
		boolean progressWithinFirstTest = false;
		// At most 1200 ticks of 250 ms, 300 s of looper time, stopping as soon as the results view
		// exists.
		for (int i = 0; i < 1200 && verify.findViewById(R.id.results) == null; i++) {
			tick(250);
			TextView progress = verify.findViewById(R.id.player_test_progress);
			String text = progress == null ? "" : progress.getText().toString();
			// Set only when the progress text shows test 1 of 6 at a percentage other than 0,
			// proving that progress is reported during a test and not only at its start.
			progressWithinFirstTest |= text.contains("[ 1/6 ]") && !text.contains("Progress: [0 %]");
		}
		assertTrue("a playback test reports its progress before it ends", progressWithinFirstTest);

		String results = ((TextView) verify.findViewById(R.id.results)).getText().toString();
		// The results text is also the message, so a failure prints the whole list; the system
		// entries fail while the others pass.
		assertEquals(results, "\n1) [Playback Test] system 100 %\n   1) failed\n   2) failed"
				+ "\n2) [Playback Test] omx 100 %\n   1) passed\n   2) passed"
				+ "\n3) [Playback Test] mc 100 %\n   1) passed\n   2) passed"
				+ "\n4) [Playback Test] mc_audio 100 %\n   1) passed\n   2) passed"
				+ "\n5) [DRM Test] 100 %\n   1) passed"
				+ "\n6) [Speed Test] 100 %\n   1) passed", results);
		assertEquals("Some tests failed", text(verify, R.id.results_description));
		// Each of these paths was requested from the server during the full run.
		assertTrue(requested("/stream_checker"));
		assertTrue(requested("/live/stream.m3u8"));
		assertTrue(requested("/iphone/samples/bipbop/bipbopall.m3u8"));
		assertTrue(requested("/console.html"));
	}

	@Test
	public void sendResultsMailsTheCollectedLogAndMainActivityClosesOnceBack() throws Exception {
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		main.findViewById(R.id.play).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Main is paused before the verify activity is set up and stopped after it, in the order
		// Android uses when a new activity covers the old one.
		mainController.pause();
		// The network scenario only, so the run is short.
		Intent networkOnly = new Intent(started.intent).putExtra(ActivityPlayerVerify.TYPE_KEY, 1);
		ActivityController<ActivityPlayerVerify> verifyController =
				Robolectric.buildActivity(ActivityPlayerVerify.class, networkOnly).setup();
		mainController.stop();
		ActivityPlayerVerify verify = verifyController.get();
		runUntilResults(verify);
		assertEquals("\n1) [Speed Test] 100 %\n   1) passed", text(verify, R.id.results));

		verify.findViewById(R.id.send_results).performClick();
		Intent chooser = null;
		// Up to 40 ticks of 250 ms for the chooser, because preparing the report finishes later
		// through posted work.
		for (int i = 0; i < 40 && chooser == null; i++) {
			tick(250);
			chooser = shadowOf(verify).getNextStartedActivity();
		}
		assertNotNull(chooser);
		assertEquals(verify.getString(R.string.preparing_report), ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is served through the logcat cached-file content provider.
		assertEquals("content://com.talnemex.test.logcat.cachedfile/logcat.zip", uri.toString());
		byte[] attached;
		try (InputStream in = verify.getContentResolver().openInputStream(uri)) {
			attached = HttpStub.readAll(in);
		}
		File file = new File(verify.getCacheDir(), "logcat.zip");
		// ISO-8859-1 maps each byte to one char, so comparing the strings compares the provider's
		// bytes with the cache file byte for byte.
		assertEquals(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"), new String(attached, "ISO-8859-1"));
		String log = unzip(attached);
		assertTrue(log, log.contains("MANUFACTURER: robolectric"));
		// The log holds the device's build fields and the speed test's end line.
		assertTrue(log, log.contains("I/SpeedTest: end"));

		// Back to MainActivity, as Android hands the result back; once it comes to the front again it closes.
		verify.onBackPressed();
		// The order follows Android: verify pauses, main restarts, gets the result and resumes,
		// then verify stops and is destroyed.
		verifyController.pause();
		mainController.restart();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		mainController.resume();
		verifyController.stop().destroy();
		assertFalse(main.isFinishing());
		mainController.pause().resume();
		// Main stays open on the resume that delivers the result and finishes only after a further
		// pause and resume.
		assertTrue(main.isFinishing());
	}

	@Test
	public void otherEntriesRunTheirScenarioOrPlayTheUrl() {
		Intent activityScenario = new Intent(RuntimeEnvironment.getApplication(), ActivityPlayerVerify.class)
				.putExtra(ActivityPlayerVerify.TYPE_KEY, 2);
		ActivityPlayerVerify verify = Robolectric.buildActivity(ActivityPlayerVerify.class, activityScenario).setup().get();
		runUntilResults(verify);
		assertEquals("\n1) [Playback Test] mc 100 %\n   1) passed\n   2) passed"
				+ "\n2) [Playback Test] mc_audio 100 %\n   1) passed\n   2) passed"
				+ "\n3) [Speed Test] 100 %\n   1) passed", text(verify, R.id.results));

		// The "?view" query marks these requests, so requested() can tell them from the scenario
		// runs' requests.
		String url = "http://localhost/iphone/samples/bipbop/bipbopall.m3u8?view";
		// As another app sends it: the package manager resolves the VIEW of an http stream URL.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		assertEquals(ActivityPlayerVerify.class.getName(),
				view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
		ActivityPlayerVerify player = Robolectric.buildActivity(ActivityPlayerVerify.class, view).setup().get();
		for (int i = 0; i < 40; i++) {
			tick(250);
		}
		assertTrue(requested("/iphone/samples/bipbop/bipbopall.m3u8?view"));
		assertEquals(2, PlayerUtils.getPlayerType());
		assertTrue(player.getCurrentPosition() > 0);
		// Neither the results view nor the progress view exists: the URL is played, with no test
		// run.
		assertTrue(player.findViewById(R.id.results) == null && player.findViewById(R.id.player_test_progress) == null);
		// The player dies: a new one plays the URL again from the reported position.
		player.onError(null, 100, 1000);
		for (int i = 0; i < 40; i++) {
			tick(250);
		}
		assertTrue(player.getCurrentPosition() > 0);

		// The one-shot log goes through the activity it is given.
		assertTrue(LogSender.sendLog(player));
		Intent chooser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
	}

	@Test
	public void surfaceViewPlayerPlaysAgainWhenTheUserComesBack() {
		// The render setting's default: the player draws on a SurfaceView, whose surface goes when the activity stops.
		PlayerUtils.setPlayerRender(0);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/iphone/samples/bipbop/bipbopall.m3u8?view"));
		ActivityController<ActivityPlayerBase> controller = Robolectric.buildActivity(ActivityPlayerBase.class, view).setup();
		ActivityPlayerBase player = controller.get();
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.findViewById(R.id.ActivityPlayerSurfaceView)).getChildAt(0);
		// Robolectric creates no real surface, so the test calls the registered holder callbacks
		// itself.
		Set<SurfaceHolder.Callback> callbacks = shadowOf(surface).getFakeSurfaceHolder().getCallbacks();
		// The second round shows that playback starts again after a stop that destroyed the
		// surface.
		for (int round = 0; round < 2; round++) {
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceCreated(surface.getHolder());
			}
			for (int i = 0; i < 40; i++) {
				tick(250);
			}
			assertTrue(player.getCurrentPosition() > 0);
			// The activity pauses and stops before its surface goes, then restarts and resumes;
			// the next round's surfaceCreated completes the return.
			controller.pause().stop();
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceDestroyed(surface.getHolder());
			}
			controller.restart().resume();
		}
	}

	private static void runUntilResults(Activity verify) {
		for (int i = 0; i < 1200 && verify.findViewById(R.id.results) == null; i++) {
			tick(250);
		}
		assertNotNull("the results screen shows", verify.findViewById(R.id.results));
	}

	private static void tick(long ms) {
		// idleFor moves the looper's clock ahead and runs the tasks that fall due; the short real
		// sleep gives the server and player threads time to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the interruption is not lost.
			Thread.currentThread().interrupt();
		}
	}

	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private boolean requested(String uri) {
		List<String> seen = new ArrayList<>();
		for (HttpStub.Request r : mServer.received()) {
			seen.add(r.uri);
		}
		// The comparison uses the full request URI, query included.
		return seen.contains(uri);
	}


	private static String unzip(byte[] zip) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			// Only the first zip entry is read, so the log must be that entry.
			ZipEntry entry = in.getNextEntry();
			assertNotNull(entry);
			return new String(HttpStub.readAll(in), "UTF-8");
		}
	}
}
