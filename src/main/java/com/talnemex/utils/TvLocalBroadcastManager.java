/*
 * Defines the broadcast contract that the default and ordered managers implement, and holds the
 * one implementation reached through getInstance. init stores an implementation only while none is
 * held, and destroy clears it so init can run again. Priorities span MIN_PRIORITY to MAX_PRIORITY,
 * with PRIORITY_SYNC_BORDER as a split point for implementations that need one.
 */
package com.talnemex.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

public abstract class TvLocalBroadcastManager {
	public static final int MIN_PRIORITY = -20;
	public static final int MAX_PRIORITY = 20;
	public static final int PRIORITY_SYNC_BORDER = 0;
	private static TvLocalBroadcastManager sInstance;

	public static void init(TvLocalBroadcastManager instance){
		if(sInstance != null){
			throw new IllegalStateException("TvLocalBroadcastManager already initialized");
		}
		sInstance = instance;
	}

	public static TvLocalBroadcastManager getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("TvLocalBroadcastManager not initialized!");
		}
		return getInstanceSilent();
	}

	/**
	 * Returns null instead of throwing when init has not run.
	 */
	public static TvLocalBroadcastManager getInstanceSilent() {
		return sInstance;
	}

	public static void destroy() {
		sInstance = null;
	}
	
	public abstract void sendBroadcast(Intent intent);

	public abstract void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int priority);
	public abstract void registerReceiver(BroadcastReceiver receiver, IntentFilter filter);

	public abstract void unregisterReceiver(BroadcastReceiver receiver);

	public abstract void unregisterReceiver(List<BroadcastReceiver> receivers);

}
