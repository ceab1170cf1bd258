/*
 * Delivers local broadcasts by priority: receivers at PRIORITY_SYNC_BORDER or above run on the
 * sending thread inside sendBroadcast, and the rest run afterwards on a three-thread pool.
 * mReceivers maps each receiver to the filter it was registered with, so unregistering can find
 * its actions and priority, while mActions maps each action to a HashPriority of receivers. Send,
 * register and unregister all synchronize on the instance, so synchronous receivers run while that
 * lock is held.
 */
package com.talnemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TvOrderedLocalBroadcastManager extends TvLocalBroadcastManager {
	private static final Object LOCK = new Object();
	private static TvLocalBroadcastManager sInstance;
	private final HashMap<String, HashPriority<BroadcastReceiver>> mActions;
	private final HashMap<BroadcastReceiver, RecieverRecord> mReceivers;
	private final ExecutorService mExecutor;
	private static final int INIT_CAPACITY = 64;
	private final Context mContext;
	

	public static TvLocalBroadcastManager getInstance(Context ctx) {
		synchronized (LOCK) {
			if (sInstance == null) {
				sInstance = new TvOrderedLocalBroadcastManager(ctx.getApplicationContext());
			}
			return sInstance;
		}
	}

	private TvOrderedLocalBroadcastManager(Context ctx) {
		mActions = new HashMap<String, HashPriority<BroadcastReceiver>>(INIT_CAPACITY);
		mReceivers = new HashMap<BroadcastReceiver, RecieverRecord>(INIT_CAPACITY);
		mContext = ctx.getApplicationContext();
		mExecutor = Executors.newFixedThreadPool(3);
	}

	@Override
	public synchronized void sendBroadcast(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			HashPriority<BroadcastReceiver> records = mActions.get(action);
			if ((records != null) && records.getSize() > 0) {
			// Receivers at or above the border are called in turn, walking the returned list from
			// its last element to its first; an exception from one escapes sendBroadcast and skips
			// the rest.
			List<BroadcastReceiver> sync = records.getHigherAndEqual(PRIORITY_SYNC_BORDER);
			int i = sync.size() - 1;
			BroadcastReceiver rec;
			for(; i >= 0; i--){
				rec = sync.get(i);
				rec.onReceive(mContext, intent);
				// An abort here also keeps the lower-priority group from being queued at all.
				if(isBroadcastAborted(intent)){
					return;
				}
			}
			
			List<BroadcastReceiver> async = records.getLower(PRIORITY_SYNC_BORDER);
			if(!async.isEmpty()){
			// The whole lower group goes into one task, so its receivers run one after another on
			// a single pool thread, while tasks of different broadcasts may overlap.
			PendingTask task = new PendingTask(intent, mContext, async);
			postTask(task);
		}
		}
	}
	}

	@Override
	public synchronized void registerReceiver(BroadcastReceiver reciever, IntentFilter filter, int priority) {
		// A copy takes the priority, so the caller's filter, which other receivers may share, keeps
		// its own; the stored priority is what unregisterReceiver later looks up.
		filter = new IntentFilter(filter);
		filter.setPriority(priority);
		registerReceiver(reciever, filter);
	}
	
	@Override
	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Registering a receiver again replaces its earlier filter instead of adding a second
		// entry.
		if(mReceivers.containsKey(receiver)){
			unregisterReceiver(receiver);
		}
		RecieverRecord rec = new RecieverRecord(filter, receiver);
		
		mReceivers.put(receiver, rec);
		int l = filter.countActions();
		String action;
		HashPriority<BroadcastReceiver> recs;
		for (int i = 0; i < l; i++) {
			action = filter.getAction(i);
			recs = mActions.get(action);
			if (recs == null) {
				recs = new HashPriority<BroadcastReceiver>(MIN_PRIORITY, MAX_PRIORITY);
				mActions.put(action, recs);
			}
			// The receiver is filed under the filter's own priority for every action the filter
			// lists, so one receiver can sit in several action buckets.
			recs.put(filter.getPriority(), receiver);
		}
	}

	@Override
	public synchronized void unregisterReceiver(BroadcastReceiver reciever) {
		RecieverRecord rec = mReceivers.remove(reciever);
		if (rec != null) {
			IntentFilter filter = rec.filter;
			int l = filter.countActions();
			int i = l - 1;
			int p = filter.getPriority();
			HashPriority<BroadcastReceiver> hash;
			for(; i>=0; i--){
				hash = mActions.get(filter.getAction(i));
				if(hash != null){
					hash.remove(p, reciever);
				}
			}
		} 
	}
	
	@Override
	public void unregisterReceiver(List<BroadcastReceiver> recieverList) {
		for (BroadcastReceiver rec : recieverList) {
			unregisterReceiver(rec);
		}
	}

	/**
	 * Aborts delivery by setting the intent's action to empty, which isBroadcastAborted checks
	 * after each receiver.
	 */
	public static void setBroadcastAborted(BroadcastReceiver rec, Intent intent){
		intent.setAction("");
	}


	private static boolean isBroadcastAborted(Intent intent) {
		return TextUtils.isEmpty(intent.getAction());
	}

	private void postTask(PendingTask task){
		mExecutor.submit(task);
	}

	private final static class RecieverRecord{
		final IntentFilter filter;
		BroadcastReceiver reciever;

		public RecieverRecord(IntentFilter filter, BroadcastReceiver reciever) {
			this.filter = filter;
			this.reciever = reciever;
		}
	}

	private static final class PendingTask implements Runnable {

		private final List<BroadcastReceiver> recievers;
		private final Intent intent;
		private final Context ctx;

		public PendingTask(Intent intent, Context ctx, List<BroadcastReceiver> recievers) {
			this.intent = intent;
			this.ctx = ctx;
			this.recievers = recievers;
		}

		@Override
		public void run() {
			Parcel parcel = null;
			try {
				// The intent is flattened once, then each receiver gets a fresh copy read back
				// from the start of the parcel, so changes one receiver makes never reach the
				// next; the abort check looks at that receiver's own copy.
				parcel = Parcel.obtain();
				parcel.setDataPosition(0);
				intent.writeToParcel(parcel, 0);
				BroadcastReceiver rec;
				Intent locIntent;
				int i = recievers.size() - 1;
				for (; i >= 0; i--) {
					rec = recievers.get(i);
					parcel.setDataPosition(0);
					locIntent = Intent.CREATOR.createFromParcel(parcel);
					locIntent.setExtrasClassLoader(ParcelUtil.mBundleClassLoader);
					try {
						rec.onReceive(ctx, locIntent);
						if (isBroadcastAborted(locIntent)) {
							return;
						}
					} catch (Exception e) {
						// A failing receiver is logged and delivery moves on to the next one.
						LogTv.e(this, e);
					}
				}
			}finally{
				// The parcel is recycled whether the loop finishes, aborts early or throws.
				if(parcel != null){
					parcel.recycle();
				}
			}
		}
	}
}
