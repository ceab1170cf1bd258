/*
 * Drives TvOrderedLocalBroadcastManager with receivers that record their name, and whether they
 * ran on the sending thread, into a shared list. Calls on the sending thread finish before
 * sendBroadcast returns. Calls on the pool are awaited with a CountDownLatch that only pool calls
 * count down, so a test sets the latch to the number of receivers expected below the border. Each
 * registered receiver goes into mRegistered, and the @After method unregisters all of them in one
 * call so none carry over to the next test.
 */
package com.talnemex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.baselib.app.ApplicationBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Receivers at or above the sync border run on the sender's thread, highest priority first; the
 * lower ones run after them on the manager's pool, also highest first. An abort stops the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderedBroadcastTest {
	private static final String ACTION = "com.talnemex.test.ordered";
	private final TvLocalBroadcastManager mManager = TvOrderedLocalBroadcastManager.getInstance(ApplicationBase.getInstance());
	/**
	 * Synchronized because pool receivers add to it from other threads while the test thread reads
	 * it.
	 */
	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
	private final List<BroadcastReceiver> mRegistered = new ArrayList<>();
	/**
	 * Stays null in tests where no pool receiver is expected to run; otherwise it is set before
	 * sendBroadcast.
	 */
	private CountDownLatch mDone;

	@After
	public void unregister() {
		mManager.unregisterReceiver(mRegistered);
	}

	@Test
	public void higherPriorityFirstSyncPartOnTheSendersThread() throws Exception {
		register("low", -10, null);
		register("high", 10, null);
		// A receiver exactly at PRIORITY_SYNC_BORDER counts as sync: it runs on the sender, after
		// both priority-10 receivers.
		register("border", TvLocalBroadcastManager.PRIORITY_SYNC_BORDER, null);
		register("mid", -5, null);
		// high2 has the same priority as high but was registered later, and the expected order
		// puts it second.
		register("high2", 10, null);
		// Two receivers, mid and low, are below the border, so two pool calls count down.
		mDone = new CountDownLatch(2);

		mManager.sendBroadcast(new Intent(ACTION));
		assertTrue(mDone.await(5, TimeUnit.SECONDS));
		// The list is copied so the comparison uses a snapshot of the synchronized list.
		assertEquals(Arrays.asList("high@sender", "high2@sender", "border@sender", "mid@pool", "low@pool"), new ArrayList<>(mCalls));
	}

	@Test
	public void abortStopsTheRest() throws Exception {
		register("high", 10, null);
		// stopper aborts on the sender thread, so neither after (priority 3) nor low on the pool
		// is called.
		register("stopper", 5, "abort");
		register("after", 3, null);
		register("low", -10, null);
		mManager.sendBroadcast(new Intent(ACTION));
		// No pool call is expected, so there is no latch to wait on. The sleep gives a wrongly
		// dispatched pool receiver time to show up.
		Thread.sleep(200);
		assertEquals(Arrays.asList("high@sender", "stopper@sender"), new ArrayList<>(mCalls));

		mManager.unregisterReceiver(mRegistered);
		mCalls.clear();
		// All three receivers are below the border, so the abort happens on a pool thread and must
		// still stop second and third.
		register("first", -2, "abort");
		register("second", -8, null);
		register("third", -20, null);
		mDone = new CountDownLatch(1);
		mManager.sendBroadcast(new Intent(ACTION));
		assertTrue(mDone.await(5, TimeUnit.SECONDS));
		// The latch proves only that first ran. The extra wait lets any call after the abort
		// arrive before the list is checked.
		Thread.sleep(200);
		assertEquals(Collections.singletonList("first@pool"), new ArrayList<>(mCalls));
	}

	/** Receivers may share one filter; each is unregistered from the priority it was registered with. */
	@Test
	public void sharedFilterKeepsEachReceiversPriority() {
		IntentFilter shared = new IntentFilter(ACTION);
		// Both receivers hold the same IntentFilter object with different priorities. Removing
		// first must find it under priority 10 and leave second, at 5, in place.
		BroadcastReceiver first = register("first", 10, null, shared);
		register("second", 5, null, shared);
		mManager.unregisterReceiver(first);
		mManager.sendBroadcast(new Intent(ACTION));
		// Checked right after sending with no wait, because receivers on the sender thread have
		// already run.
		assertEquals(Collections.singletonList("second@sender"), new ArrayList<>(mCalls));
	}

	private void register(String name, int priority, String abort) {
		register(name, priority, abort, new IntentFilter(ACTION));
	}

	private BroadcastReceiver register(final String name, int priority, final String abort, IntentFilter filter) {
		// Captured at registration time on the test thread, which is also the thread that later
		// sends.
		final Thread sender = Thread.currentThread();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean onSender = Thread.currentThread() == sender;
				mCalls.add(name + (onSender ? "@sender" : "@pool"));
				if (abort != null) {
					// Any non-null abort argument makes the receiver abort; the string's value is
					// never read.
					TvOrderedLocalBroadcastManager.setBroadcastAborted(this, intent);
				}
				// Only pool calls count down, which matches the latch counts the tests set.
				if (!onSender) {
					mDone.countDown();
				}
			}
		};
		mManager.registerReceiver(receiver, filter, priority);
		mRegistered.add(receiver);
		return receiver;
	}
}
