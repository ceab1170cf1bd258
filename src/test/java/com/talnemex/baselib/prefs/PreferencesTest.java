/*
 * Drives a preference screen under Robolectric by tapping each confirmation preference and
 * pressing Yes, then checks what each one does. Clear history sends a local ACTION_SEARCH
 * broadcast with the clear flag and shows a toast. Restore subscriptions broadcasts a
 * start-purchase intent that wraps the preference's own intent. The nested Settings activity
 * builds the screen in code, so the order of the addPreference calls fixes the row numbers that
 * tapAndConfirm uses. Each step ends by idling the main looper, so posted work has run before the
 * assertions read its results.
 */
package com.talnemex.baselib.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The two confirmation preferences on a settings screen, as an app's preference XML would place them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Action of the intent given to the restore preference; the second test expects to find it
	 * again inside the broadcast.
	 */
	static final String PURCHASE = "com.talnemex.test.purchase";

	/**
	 * Rows follow the order of the add calls: clear history is row 0 and restore subscriptions is
	 * row 1.
	 */
	public static class Settings extends PreferenceActivity {
		@Override
		@SuppressWarnings("deprecation")
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
			// The preferences are built with a null AttributeSet, so the key is set in code rather
			// than read from XML.
			PreferenceClearHistory clear = new PreferenceClearHistory(this, null);
			clear.setKey("clear_history");
			screen.addPreference(clear);
			PreferenceRestoreSubcribtions restore = new PreferenceRestoreSubcribtions(this, null);
			// The extra lets the test prove that the whole intent, extras included, is forwarded
			// and not just its action.
			restore.setIntent(new Intent(PURCHASE).putExtra("account", "a1"));
			screen.addPreference(restore);
			setPreferenceScreen(screen);
		}
	}

	private static void idle() {
		// Runs every task queued on the main looper, so broadcast delivery and toasts posted by a
		// click have happened before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the preference at this row and answers its confirmation with the Yes button. */
	private static void tapAndConfirm(Settings settings, int row) {
		ListView list = settings.getListView();
		// With a null view, the list's item click listener still dispatches to the preference at
		// that position, which opens its confirmation.
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		// The cast makes the test fail unless the confirmation is an appcompat AlertDialog.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the confirmed action's posted work run.
		idle();
	}

	@Test
	public void clearHistoryConfirmedSendsLocalSearchWithClearFlagAndToasts() {
		final List<Intent> searches = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				searches.add(intent);
			}
		};
		// Registered on the local manager, so the receiver only sees intents sent through
		// TvLocalBroadcastManager and not app-wide broadcasts.
		TvLocalBroadcastManager.getInstance().registerReceiver(receiver, new IntentFilter(Intent.ACTION_SEARCH));
		try {
			tapAndConfirm(Robolectric.setupActivity(Settings.class), 0);
			// Exactly one search is expected; a second send from the same confirmation would fail
			// this check.
			assertEquals(1, searches.size());
			assertTrue(searches.get(0).getBooleanExtra(PreferenceClearHistory.KEY_CLEAR_SEARCH_HISTORY, false));
			assertEquals("Search history cleared", ShadowToast.getTextOfLatestToast());
		} finally {
			// The manager is a process-wide instance, so the receiver is removed even when an
			// assertion fails, keeping it out of later tests.
			TvLocalBroadcastManager.getInstance().unregisterReceiver(receiver);
		}
	}

	@Test
	public void restoreSubscriptionsConfirmedBroadcastsThePurchaseIntent() {
		tapAndConfirm(Robolectric.setupActivity(Settings.class), 1);
		// Lists in order every broadcast the application sent; the last one is taken because
		// earlier broadcasts may also be recorded.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent start = sent.get(sent.size() - 1);
		assertEquals(PreferenceRestoreSubcribtions.IF_START_PURCHASE, start.getAction());
		// The preference's intent comes back as a parcelable extra with its action and extras
		// intact, plus the purchase id "restore_subscriptions" added.
		Intent purchase = start.getParcelableExtra(PreferenceRestoreSubcribtions.INTENT_PURCHASE_INTENT);
		assertEquals(PURCHASE, purchase.getAction());
		assertEquals("a1", purchase.getStringExtra("account"));
		assertEquals("restore_subscriptions", purchase.getStringExtra(PreferenceRestoreSubcribtions.INTENT_PURCHASE_ID));
	}

	/** An open clear-history confirmation is closed when the screen is recreated and opened again after. */
	@Test
	public void clearHistoryConfirmationSurvivesRecreation() {
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		ListView list = controller.get().getListView();
		// Tapping without confirming leaves the dialog open across the recreate below.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		Dialog before = ShadowDialog.getLatestDialog();
		// recreate destroys and rebuilds the activity; the idle lets the rebuilt screen show its
		// dialog again.
		controller.recreate();
		idle();
		Dialog after = ShadowDialog.getLatestDialog();
		assertFalse(before.isShowing());
		// A different dialog object proves the confirmation was shown anew, not kept from the
		// destroyed activity.
		assertNotSame(before, after);
		assertTrue(after.isShowing());
	}
}
