package com.talnemex.utils.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

/** How the app tells a switch between its own screens from going to the background and back. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundBackgroundSwitchHandlerTest {

	/** A resume that comes after the grace period, but before the delayed runnable, keeps the app in front. */
	@Test
	public void resumeAfterTheGracePeriodCancelsThePendingBackground() throws Exception {
		ForegroundBackgroundSwitchHandler handler = ForegroundBackgroundSwitchHandler.getInstance();
		// the handler is process-wide: no screens left resumed by earlier tests
		Field count = ForegroundBackgroundSwitchHandler.class.getDeclaredField("mLaunchedActivityCount");
		count.setAccessible(true);
		count.setInt(handler, 0);
		final int[] backgrounds = new int[1];
		ForegroundBackgroundSwitchHandler.Callback callback = new ForegroundBackgroundSwitchHandler.AbstractCallback() {
			@Override
			public void onBackground() {
				backgrounds[0]++;
			}
		};
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		handler.onActivityResumed(activity);
		shadowOf(Looper.getMainLooper()).idle();
		handler.addCallback(callback);
		try {
			handler.onActivityPaused(activity);
			// the wall clock passes the grace period while the looper's clock stands still (deep sleep)
			Thread.sleep(1600);
			handler.onActivityResumed(activity);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			assertFalse(handler.isInBackground());
			assertEquals(0, backgrounds[0]);
		} finally {
			handler.removeCallback(callback);
		}
	}
}
