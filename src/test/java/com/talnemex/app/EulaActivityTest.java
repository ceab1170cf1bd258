package com.talnemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.fragment.NewFeaturesFragment;
import com.talnemex.test.MainActivity;
import com.talnemex.utils.FeaturesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** EulaActivityBase as an app subclasses it: EULA (the base gate), the new-features tour of version 1.0, then main. */
@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

	/** Supplies only what the abstract class leaves to its caller. */
	public static class Launcher extends EulaActivityBase {
		@Override
		protected void launchMainActivity() {
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	/** FeaturesUtil is a process singleton; each test starts as a new process would. */
	@Before
	public void newProcess() throws Exception {
		Field instance = FeaturesUtil.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static Launcher launch() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return launcher;
	}

	private static String startedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eulaThenNewFeaturesPageByPageThenMain() {
		Launcher launcher = launch();
		View tour = launcher.findFragmentById(R.id.main_container, NewFeaturesFragment.class).getView();
		ViewPager pager = tour.findViewById(R.id.pager);
		TextView title = tour.findViewById(R.id.feature_title);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("New feature 1", title.getText().toString());

		tour.findViewById(R.id.next_button).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("New feature 2", title.getText().toString());
		assertEquals(View.INVISIBLE, tour.findViewById(R.id.next_button).getVisibility());
		assertEquals(View.VISIBLE, tour.findViewById(R.id.next_button_last).getVisibility());

		tour.findViewById(R.id.next_button_last).performClick();
		assertTrue(launcher.isFinishing());
		assertEquals(MainActivity.class.getName(), startedActivity());
	}

	/** Skip ends the tour at once; the seen version is stored, so the next start goes straight to main. */
	@Test
	public void skipEndsTheTourAndSeenFeaturesAreNotShownAgain() throws Exception {
		Launcher launcher = launch();
		launcher.findViewById(R.id.skip_button).performClick();
		assertTrue(launcher.isFinishing());
		assertEquals(MainActivity.class.getName(), startedActivity());

		newProcess();
		launcher = launch();
		assertNull(launcher.findFragmentById(R.id.main_container, NewFeaturesFragment.class));
		assertTrue(launcher.isFinishing());
		assertEquals(MainActivity.class.getName(), startedActivity());
	}
}
