/*
 * Binds to the storage service named in the manifest and drives it against a local HttpStub server
 * that serves a master playlist. The sequence is: bind, set a listener, show that an empty source
 * is rejected, prepare a real source, read the track sizes, show the notification, download, list
 * and remove the stored track, and reset. The listener records every callback as text and also
 * feeds progress into the notification, so it shares the sizeMb cell with the test body. The
 * download runs on its own thread while callbacks reach the main looper, so await both idles the
 * looper and sleeps in real time.
 */
package com.talnemex.libtvmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.tv.player.StorageTrackInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.HttpStub;

/** Offline storage: a bound client saves a VOD stream from the stand-in server and removes it again. */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceTest {
	/**
	 * JUnit creates one instance per test method, so each test gets its own server, which is
	 * stopped after the test.
	 */
	private final HttpStub mStub;

	public StorageServiceTest() throws Exception {
		// Port 0 lets the system choose a free port; port() gives it for building the stream URL.
		mStub = HttpStub.start(0, HttpStub.dataFolder());
	}

	@After
	public void stopServer() {
		mStub.stop();
	}

	/** Runs the main looper, with real time for the engine's download thread, until the condition holds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of about 20 ms, roughly 10 s of real time; each round first delivers
		// whatever the download thread posted to the main looper.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop so that a timeout fails with a
		// message.
		assertTrue("timed out", condition.call());
	}

	@Test
	public void downloadsListsAndRemovesAStream() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalneMexMediaStorageService.class);
		// A one-element array lets the anonymous connection hand the service back to the test
		// method.
		final TalneMexMediaStorageService[] bound = new TalneMexMediaStorageService[1];
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((TalneMexMediaStorageService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// bindService creates the manifest's service and connects, as Android does
		System.setProperty("robolectric.bindRealServices", "true");
		// The property is set only around bindService and cleared in finally, so other tests keep
		// Robolectric's default binding.
		try {
			assertTrue(RuntimeEnvironment.getApplication().bindService(intent, connection, Context.BIND_AUTO_CREATE));
			// The connection callback is posted to the main looper, so the looper must idle before
			// bound[0] is read.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("robolectric.bindRealServices");
		}
		final TalneMexMediaStorageService service = bound[0];

		final List<String> events = new ArrayList<String>();
		// Filled in after preparation and read at each progress callback, so the notification
		// shows megabytes: at progress 50 with 2 MB, updateNotification(1, 2).
		final int[] sizeMb = new int[1];
		service.setDownloadListener(new TalneMexMediaStorageService.DownloadListener() {
			@Override
			public void onProgress(int progress) {
				events.add("progress " + progress);
				// Integer arithmetic: 50 * 2 / 100 = 1 and 100 * 2 / 100 = 2, which gives the
				// final "2 MB / 2 MB" text and progress 2.
				service.updateNotification(progress * sizeMb[0] / 100, sizeMb[0]);
			}

			@Override
			public void onError(int what, int extra) {
				events.add("error " + what + ":" + extra);
			}

			@Override
			public void onPrepared() {
				events.add("prepared");
			}
		});
		// A source that cannot be set is the listener's I/O error.
		service.setDataSourceAndPrepareAcync("", "film0");
		// The error is already recorded with no looper run in between, so the rejection is
		// reported before the call returns.
		assertEquals("[error 1:-1004]", events.toString());
		events.clear();
		service.setDataSourceAndPrepareAcync("http://localhost:" + mStub.port() + "/storage/master.m3u8", "film1");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return events.contains("prepared");
			}
		});
		// The variant saved is the best one: 1.2 Mbit/s for 20 s, about 2 MB.
		for (PlayerTrackInfo track : service.getTracks()) {
			// Keeps the largest track size across all tracks.
			sizeMb[0] = Math.max(sizeMb[0], track.getSize());
		}
		assertEquals(2, sizeMb[0]);

		service.setNotificationTitle("Film 1", "Saving");
		service.showNotification();
		service.startDownload(TalneMexMediaStorageService.STORAGE_INTERNAL, 0);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both the listener's last progress and the service's stored record.
				return events.contains("progress 100") && service.isExistDownload("film1");
			}
		});
		// The exact list shows one progress callback at 50 and one at 100, with no error after
		// preparation.
		assertEquals("[prepared, progress 50, progress 100]", events.toString());
		// The last foreground notification is the one updated at progress 100.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Film 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2 MB / 2 MB", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, notification.extras.getInt(Notification.EXTRA_PROGRESS));

		StorageTrackInfo[] tracks = service.getStorageTracks();
		assertEquals(1, tracks.length);
		assertEquals("film1", tracks[0].mId);
		// The duration is in milliseconds: 20000 is the 20 s stream.
		assertEquals(20000, tracks[0].mDuration);
		assertEquals(1, service.getStorageTrackById("film1").length);
		assertFalse(service.isExistDownload("film2"));

		service.removeDownload("film1");
		assertFalse(service.isExistDownload("film1"));
		assertEquals(0, service.getStorageTracks().length);

		// Resetting takes the service out of the foreground, which the shadow records; the
		// connection is then unbound.
		service.resetDownload();
		assertTrue(shadowOf(service).isForegroundStopped());
		RuntimeEnvironment.getApplication().unbindService(connection);
	}
}
