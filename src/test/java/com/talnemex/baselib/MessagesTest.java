/*
 * Exercises how the library presents messages: a local SMS-received broadcast becomes a toast, an
 * auth-result bundle becomes a WebViewMessageDialog fragment over the Host, push intents go to a
 * BasePushMessageReceiver subclass that records the actions it is asked to run, and a progress
 * dialog removes itself after its timeout. Each test drops stale library receivers and builds a
 * fresh Host first. The Push subclass fakes account readiness with a countdown, so a test can make
 * the receiver wait before showing its dialog.
 */
package com.talnemex.baselib;

import static com.talnemex.baselib.Host.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.recievers.BasePushMessageReceiver;
import com.talnemex.utils.dialogs.DialogProgress;
import com.talnemex.utils.dialogs.WebViewMessageDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J16: messages as toasts, as dialogs over the last screen, pushes, and the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private Host mHost;

	@Before
	public void setUp() throws Exception {
		Host.dropStaleReceivers();
		mHost = Robolectric.buildActivity(Host.class).setup().get();
	}

	@Test
	public void messagesShowAsToastAndAsDialogOverLastScreen() {
		send(new Intent(ApplicationInitBase.ACTION_SMS_RECEIVED).putExtra("message", "Saved"));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		Bundle bundle = new Bundle();
		bundle.putString("message", "<b>Renew</b> your plan");
		// The message goes inside a Bundle under "bundle", and the dialog receives it with its
		// markup unchanged.
		send(new Intent(ApplicationInitBase.INTENT_FILTER_USER_AUTH_RESULT).putExtra("bundle", bundle));
		DialogFragment dialog = (DialogFragment) mHost.getSupportFragmentManager().findFragmentByTag("tag_custom_message_dialog");
		assertTrue(dialog instanceof WebViewMessageDialog);
		assertTrue(dialog.getDialog().isShowing());
		assertEquals("<b>Renew</b> your plan", dialog.getArguments().getString("message"));
	}

	/** The dialog waits for the account data (2 s, then longer); its button opens the URL, which wins over the channel. */
	@Test
	public void pushWaitsForAccountThenItsDialogButtonActs() {
		// With one miss the first account check fails, the receiver retries after 2000 ms, and the
		// second check succeeds.
		Push push = new Push(mHost, 1);
		push.receiveIntent(push("Watch now", "http://site.example/promo", "5", null));
		// At 1999 ms no dialog exists yet; one more millisecond reaches the 2000 ms retry, which
		// shows it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// With a URL present only the URL action runs; the channel in the same push is not
		// switched.
		assertEquals(Arrays.asList("url http://site.example/promo"), push.calls);

		push.calls.clear();
		// The countdown is now at -1, so the account check passes at once and the dialog appears
		// without idling.
		push.receiveIntent(push("New channel", null, "5", "42"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Without a URL the channel is switched, the market link is built from the template with
		// "42" in place of $ID, and then the push id is reported as accepted.
		assertEquals(Arrays.asList("channel 5", "market market://details?id=42", "accepted p1"), push.calls);
	}

	@Test
	public void pushWithoutDialogSettingActsAtOnce() {
		// Wraps the Host so push_action_without_dialog reads as true; every other boolean falls
		// through to the real resources.
		Context noDialog = new ContextWrapper(mHost) {
			@Override
			public Resources getResources() {
				Resources res = super.getResources();
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public boolean getBoolean(int id) {
						return id == R.bool.push_action_without_dialog || super.getBoolean(id);
					}
				};
			}
		};
		Push push = new Push(noDialog, 0);
		push.receiveIntent(push("New channel", null, "7", null));
		// With no account misses the actions run inside receiveIntent itself, so no looper idle is
		// needed before checking.
		assertEquals(Arrays.asList("channel 7", "accepted p1"), push.calls);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void progressDialogDismissesItselfAfterTimeout() {
		// The timeout passed is 2000 ms; the idle commits the dialog fragment under FR_TAG_DIALOG.
		mHost.showDialog(DialogProgress.newInstance(2000));
		Host.idle();
		assertTrue(mHost.getSupportFragmentManager().findFragmentByTag(BaseSupportActivity.FR_TAG_DIALOG) instanceof DialogProgress);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(mHost.getSupportFragmentManager().findFragmentByTag(BaseSupportActivity.FR_TAG_DIALOG));
	}

	/**
	 * Null URL or market values are still put, so the receiver sees those keys with null values.
	 */
	private static Intent push(String message, String url, String channel, String market) {
		return new Intent(BasePushMessageReceiver.INTENT_FILTER_PUSH_RECEIVED).putExtra("message", message)
				.putExtra("url", url).putExtra("channel_id", channel).putExtra("mt", market).putExtra("id", "p1");
	}

	/** What the abstract receiver leaves to its app: the actions, the market template and the account check. */
	private static class Push extends BasePushMessageReceiver {
		/**
		 * Records each action in call order so the tests can compare the exact sequence.
		 */
		final List<String> calls = new ArrayList<String>();
		private int mAccountMisses;

		Push(Context context, int accountMisses) {
			super(context);
			mAccountMisses = accountMisses;
			mPushResourceURL = "market://details?id=$ID";
		}

		@Override
		public boolean initDataFromAccount() {
			// Post-decrement: the first accountMisses calls return false and every later one true;
			// with 1, the calls return false, true, true.
			return mAccountMisses-- <= 0;
		}

		@Override
		public void openURL(Bundle extra) {
			calls.add("url " + extra.getString("url"));
		}

		@Override
		public void openMarketURL(String url) {
			calls.add("market " + url);
		}

		@Override
		public void switchChannel(String channelId) {
			calls.add("channel " + channelId);
		}

		@Override
		public void sendPushAnalytics(String pushId) {
			calls.add("accepted " + pushId);
		}
	}
}
