/*
 * Turns media player lifecycle callbacks into a start, heartbeat and end sequence for subclasses.
 * onPrepared reads the stat arguments and decides whether the service is idle; onStart begins a
 * watch; onStop, onRelease, onError and onCompletion end it. The start and end hooks run in
 * submission order on one single-thread executor, not on the caller's thread. After a start hook
 * returns, a separate scheduled executor calls onHeartBeat at a fixed delay until the watch ends.
 * mIsStarted and mIsStopped stop repeated start or end events from running a hook twice, and
 * mIsIdle suppresses the hooks and the heartbeats.
 */
package com.talnemex.tv.player;

import android.os.Bundle;

import com.talnemex.tv.states.AbstractMediaPlayerEventsListener;
import com.talnemex.utils.LogTv;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;

public class PlayerHeartbeatService extends AbstractMediaPlayerEventsListener {

	/**
	 * Lower bound for the heartbeat interval: initArgs raises any smaller, zero or negative
	 * configured value to it, so 200 becomes 1000 ms.
	 */
	private static final long MIN_HEARTBEAT_DELAY_MS = 1000L;

	/**
	 * Supplies the stat arguments that onPrepared reads to pick the interval and the idle state.
	 */
	public interface PlayerInfoProvider {

		Bundle getPlayerStatArgs();

		int getDuration();

		int getTimestamp();
	}

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Starts false, so an end event that comes before any start still runs the end hook once,
	 * unless the service is idle.
	 */
	private volatile boolean mIsStopped;
	private boolean mIsStarted, mIsIdle;
	private DoHeartBeatService mHeartBeat;
	protected long mPlayStart;
	protected final PlayerInfoProvider mPlayerInfoProvider;
	public static final String KEY_INTERVAL = "interval";
	private long mHeartBeatInterval;

	public PlayerHeartbeatService(PlayerInfoProvider playerInfoProvider) {
		mPlayerInfoProvider = playerInfoProvider;
		mHeartBeatInterval = MIN_HEARTBEAT_DELAY_MS;
	}

	@Override
	public void onPrepared() {
		Bundle args = mPlayerInfoProvider.getPlayerStatArgs();
		if (args == null) {
			args = new Bundle();
		}
		// If initArgs returns false, the service goes idle, which blocks starts, ends and
		// heartbeats until a later onPrepared evaluates the arguments again.
		mIsIdle = !initArgs(args);
	}

	@Override
	public void onStart() {
		doStartWatchingStream();
	}

	@Override
	public void onStop() {
		doEndWatchingStream();
	}

	@Override
	public void onRelease() {
		doEndWatchingStream();
	}

	@Override
	public void onError(int what, int extra) {
		doEndWatchingStream();
	}

	@Override
	public void onCompletion() {
		doEndWatchingStream();
	}

	protected boolean initArgs(Bundle args) {
		// A bundle interval of 5000 gives 5000 ms, while a missing key or a value of 0 gives 1000
		// ms.
		mHeartBeatInterval = Math.max(getHeartbeatInterval(args), MIN_HEARTBEAT_DELAY_MS);

		return true;
	}

	protected void onStartWatchingStream() {

	}

	protected void onHeartBeat() {
	}

	protected void onEndWatchingStream() {
	}

	private void doStartWatchingStream() {
		if (!mIsStarted && !mIsIdle) {
			LogTv.d(this, "doStartWatchingStream");
			mIsStarted = true;
			// Cancels on the caller's thread as well, so heartbeats from an earlier watch stop
			// before the new start hook is queued.
			cancelHeartBeat();
			mExecutor.submit(new Runnable() {

				@Override
				public void run() {
					LogTv.d(this, "onStartWatchingStream");
					// Recorded on the executor thread just before the hook runs; getTimeStamp
					// measures elapsed time from here.
					mPlayStart = System.currentTimeMillis();
					onStartWatchingStream();
					// Cancels a heartbeat left by an earlier start before replacing it, so only
					// one schedule is ever live. A stop on another thread waits for the new one.
					synchronized (PlayerHeartbeatService.this) {
						cancelHeartBeat();
						mHeartBeat = new DoHeartBeatService(mHeartBeatInterval);
						mHeartBeat.start();
					}
				}
			});
			// Cleared so that the next end event runs its hook again.
			mIsStopped = false;
		}
	}

	private void doHeartBeat() {
		if (!mIsIdle) {
			LogTv.d(this, "do heartbeat");
			onHeartBeat();
		}
	}

	private void doEndWatchingStream() {
		if (!mIsStopped && !mIsIdle) {
			LogTv.d(this, "doEndWatchingStream");
			mIsStopped = true;
			// Clearing this lets a later onStart begin a new watch.
			mIsStarted = false;
			// Stops beats at once, so none fire between the end event and its queued hook.
			cancelHeartBeat();
			mExecutor.submit(new Runnable() {
				@Override
				public void run() {
					LogTv.d(this, "onEndWatchingStream");
					onEndWatchingStream();
					// A start task queued before this end task can create a heartbeat after the
					// earlier cancel; the single-thread executor runs this task after it, so this
					// second cancel removes that heartbeat.
					cancelHeartBeat();
				}
			});
		}
	}

	/**
	 * Uses the same monitor as the block in the start task, so creating and cancelling the
	 * heartbeat cannot interleave.
	 */
	private synchronized void cancelHeartBeat() {
		if (mHeartBeat != null) {
			mHeartBeat.cancel();
			mHeartBeat = null;
		}
	}

	protected long getTimeStamp() {
		return System.currentTimeMillis() - mPlayStart;
	}

	protected long getHeartbeatInterval(Bundle bundle) {
		long interval = MIN_HEARTBEAT_DELAY_MS;
		if (bundle != null) {
			// Reads an int first, with -1 as the "absent" marker; when no int is stored, it tries
			// a long, so a value put as the long 3000 still gives 3000.
			int intValue = bundle.getInt(KEY_INTERVAL, -1);
			if (intValue == -1) {
				interval = bundle.getLong(KEY_INTERVAL, MIN_HEARTBEAT_DELAY_MS);
			} else {
				interval = intValue;
			}
		}
		return interval;
	}

	/**
	 * Computes its value again on every getValue call, so it reports the elapsed play time at the
	 * moment it is read.
	 */
	protected class TimestampNVPair implements NameValuePair {

		public TimestampNVPair() {
		}

		@Override
		public String getValue() {
			return String.valueOf(getTimeStamp());
		}

		@Override
		public String getName() {
			return "timestamp";
		}
	}

	/**
	 * Each instance owns its own one-thread scheduled pool; cancel shuts the pool down, so the
	 * instance cannot be started again.
	 */
	private final class DoHeartBeatService implements Runnable {

		private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
		private final long timeoutMs;
		private ScheduledFuture<?> beat;
		private boolean isCanceled;

		public DoHeartBeatService(long timeoutMs) {
			this.timeoutMs = timeoutMs;
		}

		public void start() {
			// The first beat comes one interval after start, and each later beat comes one
			// interval after the previous beat finishes.
			beat = executor.scheduleWithFixedDelay(this, timeoutMs, timeoutMs,
					TimeUnit.MILLISECONDS);
		}

		@Override
		public void run() {
			// cancel(true) interrupts the worker; Thread.interrupted checks and clears that flag,
			// so a beat already under way skips the hook.
			if (!Thread.interrupted()) {
				doHeartBeat();
			}
		}

		public void cancel() {
			// Makes repeated cancel calls do nothing.
			if (!isCanceled) {
				if (beat != null) {
					beat.cancel(true);
				}
				executor.shutdownNow();
				isCanceled = true;
			}
		}

	}
}
