/*
 * Feeds lines to DevConsole.processCommand as the host's text box would, with a started
 * MainActivity available to the commands that need one. Each typed line is followed by a main
 * looper idle, so the toasts and dialogs the command posts are visible before the assertions. The
 * tests cover each command's effect and reply, the old "#arg#cmd#" syntax under both handlers,
 * refusal of unknown or unprefixed lines, the volume argument rules, host URL forms with api
 * prefixing, and SimpleToast from a worker thread. Commands change process-wide singletons
 * (PlayerUtils, ServerUrl, LogTv, the console's handler), so tests put back what later tests rely
 * on.
 */
package com.talnemex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talnemex.api.ServerUrl;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tools.dev.SimpleToast;
import com.talnemex.tools.dev.console.DeprecatedCommandProcessor;
import com.talnemex.tools.dev.console.DeprecatedSyntaxNotifier;
import com.talnemex.tools.dev.console.DevConsole;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PlayerTestMode;
import com.talnemex.utils.hud.HudDebug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The host app's text box hands what the user typed to the dev console; MainActivity is the started activity. */
@RunWith(RobolectricTestRunner.class)
public class DevConsoleTest {
	private Application mApp;
	/** The last started activity that "did", "testing", "send-log" and old-syntax notices use; held so it stays alive. */
	private MainActivity mHost;

	@Before
	public void startHost() {
		mApp = RuntimeEnvironment.getApplication();
		mHost = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** What the host's text box does with a line the user typed. */
	private static boolean type(String line) {
		// True when the console recognised and ran the line; unknown commands and lines without a
		// leading '#' give false.
		boolean ran = DevConsole.getInstance().processCommand(line);
		shadowOf(Looper.getMainLooper()).idle();
		return ran;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String dialogText(int id) {
		// The view with that id in the latest dialog must be a TextView, or the cast fails.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void typedCommandsDoWhatTheySayAndAnswer() {
		assertTrue(type("#volume 50"));
		assertEquals("Volume boost: 50%", toast());
		assertEquals(50, PlayerUtils.getVolumeBoost());

		type("#testmode");
		// The state is read after the first toggle, because the starting value depends on stored
		// preferences and earlier tests.
		boolean testMode = PlayerTestMode.getInstance().isTestMode();
		assertEquals(testMode ? "Test mode enabled" : "Test mode disabled", toast());
		type("#testmode");
		assertEquals(!testMode, PlayerTestMode.getInstance().isTestMode());
		assertEquals(!testMode ? "Test mode enabled" : "Test mode disabled", toast());
		// Persisted: the app's store holds the flag, so it outlives the process.
		assertEquals(!testMode, ApplicationBase.getInstance().getSharedPreferences().getBoolean("pref_player_test_mode", testMode));

		type("#test");
		assertEquals("Now press play, please", toast());
		type("#prender");
		assertEquals("Player render: 1", toast());
		type("#pinfo");
		assertEquals("Player info: enabled!", toast());
		assertEquals(2, PlayerUtils.getPlayerInfo());
		type("#setp 2");
		assertEquals("Player: 2 (mc)", toast());
		assertEquals(2, PlayerUtils.getDRMPlayerType());
		assertTrue(PlayerUtils.isNeedReport());
		PlayerUtils.needReport(false);  // process-wide: back to how the app starts, for later tests

		type("#did");
		assertEquals("Device ID", dialogText(android.support.v7.appcompat.R.id.alertTitle));
		// The dialog's message is the device id from ApplicationBase.
		assertEquals(ApplicationBase.getInstance().getDeviceId_2(), dialogText(android.R.id.message));

		type("#dev-host-set dev.example.org");
		assertEquals("http://dev.example.org", ServerUrl.getInstance().getValue());
		assertEquals("New host: http://dev.example.org", toast());
		type("#dev-host-default");
		// No default is set in this test, so going back to the default leaves an empty value.
		assertEquals("", ServerUrl.getInstance().getValue());
		assertEquals("New host", toast());

		type("#log-disable");
		assertFalse(LogTv.isLogEnabled());
		assertEquals("log disabled", toast());
		type("#log-enable");
		assertTrue(LogTv.isLogEnabled());
		assertEquals("log enabled", toast());

		// "testing" starts the test app's launcher activity, "send-log" a chooser with the zipped log.
		type("#testing");
		// getNextStartedActivity removes each start from the recorded queue in order, so each call
		// reads one start.
		assertEquals(new ComponentName(mApp, MainActivity.class), shadowOf(mApp).getNextStartedActivity().getComponent());
		type("#send-log");
		Intent chooser = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SEND intent carrying the log.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

	}

	@Test
	public void oldSyntaxShowsNewFormOrRunsAndUnknownIsRefused() {
		// The boost is set to 10 first, so an unchanged value proves the old syntax did not run
		// under the notifier.
		type("#volume 10");
		// The line counts as handled even though the command did not run: the notifier shows a
		// dialog with the new form instead.
		assertTrue(type("#30#volume#"));
		assertEquals(10, PlayerUtils.getVolumeBoost());
		// "#30#volume#" is rewritten as "#volume 30" inside the notice text.
		assertEquals(mApp.getString(com.talnemex.tools.dev.R.string.debug_tools_deprecated_console_command_message, "#volume 30"),
				dialogText(android.R.id.message));

		DevConsole.getInstance().setDeprecatedSyntaxHandler(new DeprecatedCommandProcessor());
		try {
			assertTrue(type("#30#volume#"));
			assertEquals(30, PlayerUtils.getVolumeBoost());
		} finally {
			// The console is a singleton, so the notifier is restored in finally to keep later
			// tests on the default handler.
			DevConsole.getInstance().setDeprecatedSyntaxHandler(new DeprecatedSyntaxNotifier());
		}

		// Clearing toasts and dialogs makes the null checks below prove that refused lines show
		// nothing at all.
		ShadowToast.reset();
		ShadowDialog.reset();
		assertFalse(type("#no-such-command 1"));
		assertFalse(type("#1#no-such-command#"));
		// Without a leading '#' the line is not a command.
		assertFalse(type("volume 40"));
		assertEquals(30, PlayerUtils.getVolumeBoost());
		assertNull(toast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void volumeIsCappedAndTogglesWithoutNumber() {
		// 350 is capped at 200.
		type("#volume 350");
		assertEquals("Volume boost: 200%", toast());
		// With no number the command toggles: the active boost is turned off.
		type("#volume");
		assertEquals("Volume boost disabled", toast());
		type("#volume abc");
		// A non-numeric argument gives 100%.
		assertEquals("Volume boost: 100%", toast());
		type("#volume");
		// The second toggle turns the 100% boost off, which leaves a value of 0.
		assertEquals(0, PlayerUtils.getVolumeBoost());
	}

	@Test
	public void hostUrlTakesHttpFormAndApiPrefixesDefault() {
		String[][] forms = {
				{"dev.example.org:8080/api", "http://dev.example.org:8080/api"},
				{"https://dev.example.org", "https://dev.example.org"},
				{"//dev.example.org", "http://dev.example.org"},
				{"ftp://dev.example.org", "http://dev.example.org"},
		};
		for (String[] form : forms) {
			type("#dev-host-set " + form[0]);
			assertEquals(form[1], ServerUrl.getInstance().getValue());
		}
		// With no argument the value is cleared.
		type("#dev-host-set");
		assertEquals("", ServerUrl.getInstance().getValue());

		// The host app names its server as the default; "api" prefixes the host of that default.
		ServerUrl.getInstance().setDefaultValue("https://api.example.org/v1");
		try {
			type("#api beta");
			// The argument plus "-" goes in front of the default's host, and the scheme and path
			// are kept.
			assertEquals("https://beta-api.example.org/v1", ServerUrl.getInstance().getValue());
			assertEquals("New host: https://beta-api.example.org/v1", toast());
			type("#api qa");
			assertEquals("https://qa-api.example.org/v1", ServerUrl.getInstance().getValue());
			type("#api");
			// With no argument the value goes back to the default itself.
			assertEquals("https://api.example.org/v1", ServerUrl.getInstance().getValue());
		} finally {
			// Resetting the default keeps later tests on an empty value.
			ServerUrl.getInstance().setDefaultValue("");
		}
	}

	@Test
	public void simpleToastShowsFromBackgroundThread() throws InterruptedException {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				SimpleToast.show("from worker");
			}
		});
		worker.start();
		// join guarantees that show was called before the looper idles, so the toast the worker
		// posted is delivered on the main thread.
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("from worker", toast());
	}
}
