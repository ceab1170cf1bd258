/*
 * Adapts the support library's LocalBroadcastManager to the TvLocalBroadcastManager contract by
 * forwarding every send, register and unregister call to one wrapped instance. A lazily created
 * static singleton, built under LOCK, holds that wrapper.
 */
package com.talnemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

public class TvDefaultLocalBroadcastManager extends TvLocalBroadcastManager {
	private static final Object LOCK = new Object();
	private static TvLocalBroadcastManager sInstance;
	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Builds from the application context, so the singleton holds no activity; later calls return
	 * the first instance whatever context they pass.
	 */
	public static TvLocalBroadcastManager getInstance(Context ctx){
		synchronized (LOCK){
			if(sInstance == null){
				sInstance = new TvDefaultLocalBroadcastManager(ctx.getApplicationContext());
			}
			return sInstance;
		}
	}

	private TvDefaultLocalBroadcastManager(Context applicationContext) {
		mBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);
	}


	@Override
	public void sendBroadcast(Intent intent) {
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The priority argument is ignored and registration goes through the two-argument form.
	 */
	@Override
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int priority) {
		registerReceiver(receiver, filter);
	}

	@Override
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		mBroadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		mBroadcastManager.unregisterReceiver(receiver);
	}

	/**
	 * Unregisters in list order; a null list throws in the loop.
	 */
	@Override
	public void unregisterReceiver(List<BroadcastReceiver> receivers) {
		for (BroadcastReceiver broadcastReceiver : receivers) {
			unregisterReceiver(broadcastReceiver);
		}
	}

}
