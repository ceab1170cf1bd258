/*
 * Checks start-up wiring: the manifest's TestApplication runs and is what
 * ApplicationBase.getInstance returns, and the player type is 1 at start. The library init has
 * registered the "volume" and "send-log" console commands. MainActivity shows its Play and Close
 * buttons, and Close finishes the activity.
 */
package com.talnemex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tools.dev.console.DevConsole;
import com.talnemex.tv.player.PlayerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app starts as Android starts it: the manifest's application, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsAndMainActivityClosesOnClose() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TestApplication);
		assertEquals(RuntimeEnvironment.getApplication(), ApplicationBase.getInstance());
		assertEquals(1, PlayerUtils.getPlayerType());

		// The library init receivers ran: their console commands are registered.
		assertTrue(DevConsole.getInstance().runCommand("volume", "50"));
		// The volume command posts its toast, so the looper idles before the toast text is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Volume boost: 50%", ShadowToast.getTextOfLatestToast());
		assertTrue(DevConsole.getInstance().runCommand("send-log"));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Button play = activity.findViewById(R.id.play);
		Button close = activity.findViewById(R.id.close);
		assertEquals("Play", play.getText().toString());
		assertEquals("Close", close.getText().toString());

		close.performClick();
		// isFinishing is checked rather than destruction, because the controller is not moved on
		// after the click.
		assertTrue(activity.isFinishing());
	}
}
