/*
 * Wraps a Bugsnag client for crash and event reporting. A constructor builds the client through
 * makeClient: the global Bugsnag instance is used when no API key is given, and a dedicated Client
 * otherwise. The constructor also registers mBugsnagBeforeNotify, which adds the release stage,
 * IMSI and device details to every report. The notify methods attach optional details and the
 * calling frame as metadata, and map the local Severity enum to Bugsnag's.
 */
package com.talnemex.baselib.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bugsnag.android.BeforeNotify;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Client;
import com.bugsnag.android.MetaData;
import com.talnemex.baselib.R;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;

public class BugsnagBase {

	private static final String BUGSNAG_DETAILS = "details";
	private static final String BUGSNAG_RAISED_FROM = "raised_from";
	private static final String BUGSNAG_STAGE_TESTING = "testing";
	private static final String BUGSNAG_STAGE_DEVELOPMENT = "development";
	private static final String BUGSNAG_TAB = "TALNEMEX";
	/**
	 * Static, so a stage enabled on one instance is applied by every instance's before-notify
	 * callback.
	 */
	private static String mStage = null;

	public enum Severity {
		ERROR,
		WARNING,
		INFO
	}

	private Client mBugsnagClient = null;
	private String mIMSI = null;

	public BugsnagBase(Context context) {
		makeClient(context, null, true);
	}

	public BugsnagBase(Context context, String apiKey) {
		makeClient(context, apiKey, true);
	}

	public BugsnagBase(Context context, String apiKey, boolean handleUncaughtExceptions) {
		makeClient(context, apiKey, handleUncaughtExceptions);
	}

	public void setIMSI(String imsi) {
		if (!TextUtils.isEmpty(imsi)) {
			// An empty or null IMSI is ignored, so it never clears a value that was set earlier.
			mIMSI = new String(imsi);
		}
	}

	public void notify(String msg, Object details) {
		final MetaData metaData = new MetaData();
		if (details != null) {
			metaData.addToTab(BUGSNAG_TAB, BUGSNAG_DETAILS, details);
		}
		// Only a message is available here, so a new exception is created to carry it, and it is
		// always sent at INFO severity.
		final Exception ex = new Exception(msg);
		bugsnagAddRaisedFrom(ex, metaData);
		mBugsnagClient.notify(ex, com.bugsnag.android.Severity.INFO, metaData);
	}

	public void notify(Throwable e, Object details, Severity severity) {
		// A null throwable is ignored and nothing is sent.
		if (e != null) {
			final MetaData metaData = new MetaData();
			if (details != null) {
				metaData.addToTab(BUGSNAG_TAB, BUGSNAG_DETAILS, details);
			}
			// This exception exists only to capture the current call stack for the raised-from
			// entry; the report itself is sent for e.
			final Exception ex = new Exception();
			bugsnagAddRaisedFrom(ex, metaData);
			// Defaults to ERROR, so a null severity or ERROR both report as errors.
			com.bugsnag.android.Severity bugsnagSeverity = com.bugsnag.android.Severity.ERROR;
			if (severity == Severity.INFO) {
				bugsnagSeverity = com.bugsnag.android.Severity.INFO;
			} else if (severity == Severity.WARNING) {
				bugsnagSeverity = com.bugsnag.android.Severity.WARNING;
			}
			mBugsnagClient.notify(e, bugsnagSeverity, metaData);
		}
	}


	public void bugsnagNotify(Throwable e, Object details) {
		notify(e, details, Severity.WARNING);
	}

	public void enableTestingStage() {
		mStage = BUGSNAG_STAGE_TESTING;
	}

	public void enableDevelopmentStage() {
		mStage = BUGSNAG_STAGE_DEVELOPMENT;
	}

	private void bugsnagAddRaisedFrom(Exception ex, MetaData metaData) {
		final StackTraceElement[] stack = ex.getStackTrace();
		// Takes the fourth frame of the stack captured where ex was built inside a notify method.
		// Stacks with three or fewer frames add no raised-from entry.
		if (stack != null && stack.length > 3) {
			metaData.addToTab(BUGSNAG_TAB, BUGSNAG_RAISED_FROM, stack[3].toString());
		}
	}

	private BeforeNotify mBugsnagBeforeNotify = new BeforeNotify() {
		@SuppressLint("NewApi")
		@Override
		public boolean run(com.bugsnag.android.Error bgError) {
			// Each step adds optional context. Any exception is swallowed and run still returns
			// true, so a failure here never blocks the report.
			try {
				if (!TextUtils.isEmpty(mStage)) {
					mBugsnagClient.setReleaseStage(mStage);
				}
				if (!TextUtils.isEmpty(mIMSI)) {
					bgError.addToTab(BUGSNAG_TAB, "imsi", mIMSI);
				}
				bgError.addToTab(BUGSNAG_TAB, "device_info", LogTv.createLogHeader(new StringBuilder(), ApplicationBase.getInstance(), false).toString());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					bgError.addToTab(BUGSNAG_TAB, "device_hardware", Build.HARDWARE);
				}
				bgError.addToTab(BUGSNAG_TAB, "fingerprint", Build.FINGERPRINT);
				bgError.addToTab(BUGSNAG_TAB, "player_type", PlayerUtils.getPlayerType());
				bgError.addToTab(BUGSNAG_TAB, "drm_player_type", PlayerUtils.getDRMPlayerType());
				bgError.addToTab(BUGSNAG_TAB, "app_core_version", ApplicationBase.getInstance().getString(R.string.app_core_version));
			} catch (Throwable withoutIt) {
				// Do nothing.
			}
			return true;
		}
	};

	private void makeClient(Context context, String apiKey, boolean handleUncaughtExceptions) {
		// With a null or empty key the shared Bugsnag client is initialised from the context and
		// handleUncaughtExceptions is not used; otherwise a separate client is built with the
		// given key.
		if (TextUtils.isEmpty(apiKey)) {
			Bugsnag.init(context);
			mBugsnagClient = Bugsnag.getClient();
		} else {
			mBugsnagClient = new Client(context, apiKey, handleUncaughtExceptions);
		}
		mBugsnagClient.beforeNotify(mBugsnagBeforeNotify);
	}
}
