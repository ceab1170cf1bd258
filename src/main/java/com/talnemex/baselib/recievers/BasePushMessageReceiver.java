/*
 * Turns push-message intents into an optional alert dialog and into actions that subclasses carry
 * out: opening a URL, switching channel, opening a market link and reporting analytics. onReceive
 * stores the extras and calls showDialogInternal, which retries with a doubling delay until
 * initDataFromAccount succeeds. It then either runs the action at once or shows a dialog whose
 * positive button leads through onClick into doAction. Action extras wait in mC2DExtra between the
 * dialog and the click and are cleared once the action runs. Pushes are ignored while no context
 * is set.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.bugsnag.AppBugsnag;
import com.talnemex.utils.dialogs.DialogProgress;

/**
 * Used for displaying push notifications
 */
@Deprecated
public abstract class BasePushMessageReceiver extends BroadcastReceiver implements
		DialogInterface.OnClickListener {
	public static final String INTENT_FILTER_PUSH_RECEIVED = ".push_received";
	public static final String KEY_INTENT_PUSH = "app_push_bundle";

	protected static final String KEY_MESSAGE = "message";
	protected static final String KEY_ACTION_TITLE = "action_key";
	protected static final String KEY_SOUND = "sound";
	protected static final String KEY_BROWSER_TYPE = "default_browser";
	protected static final String KEY_BROWSER_NAME = "name";
	protected static final String KEY_BROWSER_URL = "url";
	protected static final String KEY_CHANNEL_SWITCH = "channel_id";
	protected static final String KEY_MARKET_URL = "mt";
	protected static final String KEY_ANALYTICS_ID = "id";
	private static final String ACTION_ACCEPTED = "accepted";
	protected static final String ACTION_OPENED = "opened";

	public abstract void openURL(Bundle extra);
	public abstract void openMarketURL(String pattern);
	public abstract void switchChannel(String channelId);	
	public abstract void sendPushAnalytics(String pushId);	
	/**
	 * @return false if it's fail
	 */
	public abstract boolean initDataFromAccount();
	
	/**
	 * Only ACTION_ACCEPTED is forwarded to the one-argument hook; any other action, ACTION_OPENED
	 * included, does nothing unless a subclass overrides this method.
	 */
	public void sendPushAnalytics(String pushId, String action) {
		if (TextUtils.equals(ACTION_ACCEPTED, action)) {
			sendPushAnalytics(pushId);
		}
	}
	protected static final int DEFAULT_WAIT_TIME = 1000;
	
	protected String mPushResourceURL;
	protected String mPushStatsURL;
	
	protected String mChannelPathURL;

	/**
	 * True unless the resource push_action_without_dialog is set, and it stays false while no
	 * context has been given.
	 */
	protected boolean isNeedToShowDialog;
	
	protected Bundle mExtras;
	
	/**
	 * Doubled before each retry is posted, so with the 1000 ms default the retries wait 2000,
	 * 4000, 8000 ms and so on, with no upper bound.
	 */
	protected int mWaitTime = DEFAULT_WAIT_TIME;
	
	protected Context mContext;
	protected Bundle mC2DExtra;
		
	/**
	 * Leaves mContext null, so onReceive ignores pushes until setContext is called.
	 */
	public BasePushMessageReceiver(){}
	
	public BasePushMessageReceiver(Context context){
		mContext = context;
		if (context != null) {
			isNeedToShowDialog = !context.getResources().getBoolean(
					R.bool.push_action_without_dialog);
		}
	}
	
	public void setContext(Context context) {
		mContext = context;
		if (mContext != null) {
			isNeedToShowDialog = !context.getResources().getBoolean(
					R.bool.push_action_without_dialog);
		}
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (mContext != null) {
			// Each new push restarts the backoff from DEFAULT_WAIT_TIME and replaces a pending retry.
			mWaitHandler.removeCallbacks(showDialogRunnable);
			mWaitTime = DEFAULT_WAIT_TIME;
			mExtras = intent.getExtras();
			if (mExtras != null && hasMessage()) {			
				showDialogInternal();
			}
		}
	}
	
	protected boolean hasMessage() {
		boolean result = false;
		if (mExtras != null) {
			String message = mExtras.getString(KEY_MESSAGE);
			if (message != null) {
				result = true;
			}
		}
		return result;
	}
	
	protected String getMessage() {
		return (mExtras == null) ? null : mExtras.getString(KEY_MESSAGE);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Null once the action has run or when the push had no action, so a button press then does
		// nothing.
		if (mC2DExtra != null) {
			doAction();
		}
	}
	
	public void receiveIntent(Intent intent) {
		onReceive(mContext, intent);
	}
	
	/**
	 * extra must be non-null; any one of a browser URL, a channel id or a market id counts as an
	 * action.
	 */
	public boolean hasActions(Bundle extra) {
		return !TextUtils.isEmpty(extra.getString(KEY_BROWSER_URL))
				|| !TextUtils.isEmpty(extra.getString(KEY_CHANNEL_SWITCH))
				|| !TextUtils.isEmpty(extra.getString(KEY_MARKET_URL));
	}

	protected void doAction() {
		if (mContext != null) {		
			String url = mC2DExtra.getString(KEY_BROWSER_URL);
			// A browser URL takes priority, and for such a push the channel, market and
			// accepted-analytics steps are skipped.
			if (!TextUtils.isEmpty(url)) {
				openURL(mC2DExtra);
				mC2DExtra = null;
			} else {
				String channelId = mC2DExtra.getString(KEY_CHANNEL_SWITCH);
				if (!TextUtils.isEmpty(channelId)) {
					switchChannel(channelId);				
				}			
				String marketId = mC2DExtra.getString(KEY_MARKET_URL);
				if (!TextUtils.isEmpty(marketId)) {
					openMarket(marketId, mPushResourceURL, "$ID");
				}
				String analyticsId = mC2DExtra.getString(KEY_ANALYTICS_ID);
				if (!TextUtils.isEmpty(analyticsId)) {
					sendPushAnalytics(analyticsId, ACTION_ACCEPTED);
				}
				// Cleared so that a second click on the same dialog cannot run the action twice.
				mC2DExtra = null;
			}	
		}
	}

	protected void openMarket(String id, String urlTemplate, String templateId) {
		if (!TextUtils.isEmpty(urlTemplate)) {
			// Every "$ID" in the template is replaced by id, so template "x?id=$ID" with id "42"
			// gives "x?id=42"; an empty mPushResourceURL opens nothing.
			String url = TextUtils.replace(urlTemplate, new String[] {templateId},
					new String[] {id}).toString();
			if (!TextUtils.isEmpty(url)) {
				openMarketURL(url);
			}
		}
	}
	
	protected void showProgressDialog() {
		if (mContext != null && mContext instanceof BaseSupportActivity) {
			((BaseSupportActivity) mContext).showDialog(DialogProgress
					.newInstance());
		}
	}
	// retries showing the message until account data is initialized
	protected final Runnable showDialogRunnable = new Runnable() {

		@Override
		public void run() {
			showDialogInternal();
		}
	};
	/**
	 * new Handler() binds to the looper of the thread that creates the receiver, so retries run on
	 * that thread.
	 */
	protected Handler mWaitHandler = new Handler();

	protected void showDialogInternal() {
		try {
			if (!initDataFromAccount()) {
				mWaitHandler.postDelayed(showDialogRunnable, mWaitTime *= 2);
			} else {
				String message = getMessage();
				if (message != null) {
					String actionKey = mExtras.getString(KEY_ACTION_TITLE);
					if (hasActions(mExtras)) {
						// Set only when this push has actions; it is not cleared on this path.
						mC2DExtra = mExtras;
					}
					Bundle gcmExtra = (mC2DExtra == null) ? mExtras : mC2DExtra;
					String analyticsId = gcmExtra.getString(KEY_ANALYTICS_ID);
					sendPushAnalytics(analyticsId, ACTION_OPENED);

					// With dialogs turned off, an action push runs immediately, and an ordered
					// broadcast is aborted so later receivers do not also handle it.
					if (hasActions(mExtras) && !isNeedToShowDialog) {
						if (isOrderedBroadcast()) {
							abortBroadcast();
						}
						doAction();
					} else {
						if (isNeedToShowDialog && mContext != null) {
							AlertDialog dialog = createDialog(message,
									actionKey);
							dialog.show();
							// The sound plays only when the dialog was actually shown and the
							// default notification ringtone resolves.
							if (mExtras.getBoolean(KEY_SOUND)) {
								Ringtone beep = RingtoneManager.getRingtone(
										mContext,
										Settings.System.DEFAULT_NOTIFICATION_URI);
								if (beep != null) {
									beep.play();
								}
							}
						}
						if (isOrderedBroadcast()) {
							abortBroadcast();
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including one thrown by a subclass hook, is reported and swallowed
			// here.
			AppBugsnag.bugsnagNotify(e, null);
		}
	}

	protected AlertDialog createDialog(String message, String actionKey) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
		dlgBuilder.setMessage(message).setTitle(R.string.app_name).setIcon(android.R.drawable.ic_dialog_info);
		if (hasActions(mExtras)) {
			dlgBuilder.setNegativeButton(android.R.string.cancel, null);
			// The positive button passes this receiver as its listener, which leads into onClick
			// and doAction; actionKey, when given, is its label.
			dlgBuilder.setPositiveButton((actionKey == null) ? mContext.getString(android.R.string.ok)
							: actionKey, this);
		} else {
			dlgBuilder.setNegativeButton((actionKey == null) ? mContext.getString(android.R.string.ok)
					: actionKey, null);
		}		
		return dlgBuilder.create();
	}
}
