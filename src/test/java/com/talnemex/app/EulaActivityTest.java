/*
 * Drives the EULA activity the way an app subclass would: the new-features tour that follows the
 * EULA, and the version bookkeeping in FeaturesUtil behind it. Before each test, and again inside
 * the version helper, FeaturesUtil's static instance is cleared by reflection, so the next lookup
 * builds a new one as in a fresh process. One app variant overrides Resources.getIdentifier so
 * chosen tour layout names resolve to an existing layout, which lets a test declare tours for
 * other versions. The launch helpers build the activity, run the main looper until idle, and read
 * the next started activity.
 */
package com.talnemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.fragment.NewFeaturesFragment;
import com.talnemex.test.TestApplication;
import com.talnemex.test.MainActivity;
import com.talnemex.utils.FeaturesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** EulaActivityBase as an app subclasses it: EULA (the base gate), the new-features tour of version 1.0, then main. */
@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

	/** Supplies only what the abstract class leaves to its caller. */
	public static class Launcher extends EulaActivityBase {
		@Override
		protected void launchMainActivity() {
			// The only abstract step; the tests check that the activity it names is the one
			// started once the tour ends.
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	/** The test app with the tour layouts of further versions, under the names FeaturesUtil looks up. */
	public static class MoreToursApp extends TestApplication {
		/**
		 * Static so a test can fill it before the runner-created Application is queried; it
		 * outlives each test, so each test clears it first.
		 */
		static final Set<String> sLayouts = new HashSet<String>();
		/**
		 * Built once and then reused, so every getResources call returns the same wrapper.
		 */
		private Resources mResources;

		@Override
		public Resources getResources() {
			if (mResources == null) {
				Resources base = super.getResources();
				mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public int getIdentifier(String name, String defType, String defPackage) {
						// Each listed name resolves to the id of the new_feature_10_1 layout; any
						// other name falls through to the real lookup, so versions not listed keep
						// only the tours that really exist.
						return sLayouts.contains(name) ? R.layout.new_feature_10_1 : super.getIdentifier(name, defType, defPackage);
					}
				};
			}
			return mResources;
		}
	}

	/** FeaturesUtil is a process singleton; each test starts as a new process would. */
	@Before
	public void newProcess() throws Exception {
		Field instance = FeaturesUtil.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// Passing null as the target sets the static field; the next FeaturesUtil.get must then
		// build a new instance.
		instance.set(null, null);
	}

	private FeaturesUtil featuresOfVersion(String versionName) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Patching the package info makes the app report this version name to whatever reads it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
		newProcess();
		// The first lookup runs on a daemon thread joined for at most 10 s, so a lookup that never
		// returns fails the test instead of stalling the suite, and the stuck thread cannot keep
		// the JVM alive.
		Thread start = new Thread(new Runnable() {
			@Override
			public void run() {
				FeaturesUtil.get(app);
			}
		});
		start.setDaemon(true);
		start.start();
		start.join(10000);
		assertFalse("FeaturesUtil hangs", start.isAlive());
		// The lookup is repeated on the test thread to hand back the instance for the assertions.
		return FeaturesUtil.get(app);
	}

	/** The tour of 1.0 shows after that of 0.9 was seen. */
	@Test
	@Config(application = MoreToursApp.class)
	public void upgradeFromZeroPointNineShowsTheNewTour() throws Exception {
		MoreToursApp.sLayouts.clear();
		MoreToursApp.sLayouts.add("new_feature_09_1");
		// Only "new_feature_09_1" is listed, so version 0.9 counts one tour page.
		FeaturesUtil features = featuresOfVersion("0.9");
		assertEquals(1, features.getNewFeaturesCount());
		features.setNewFeaturesSeen();
		// After 0.9 is marked seen, 1.0 counts 2, the two pages of its own tour walked in the
		// launch test, so the 0.9 page is not counted again.
		assertEquals(2, featuresOfVersion("1.0").getNewFeaturesCount());
	}

	/** A version 0.x with a tour for every 0.x version starts. */
	@Test
	@Config(application = MoreToursApp.class)
	public void tourForZeroVersionsDoesNotHang() throws Exception {
		MoreToursApp.sLayouts.clear();
		MoreToursApp.sLayouts.add("new_feature_0_1");
		// Passes as long as the lookup for 0.5 returns within the helper's timeout.
		featuresOfVersion("0.5");
	}

	private static Launcher launch() {
		// setup runs create, start and resume; the looper is then idled so posted fragment
		// transactions commit before the tour is queried.
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return launcher;
	}

	private static String startedActivity() {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call reads
		// the following start.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eulaThenNewFeaturesPageByPageThenMain() {
		Launcher launcher = launch();
		View tour = launcher.findFragmentById(R.id.main_container, NewFeaturesFragment.class).getView();
		ViewPager pager = tour.findViewById(R.id.pager);
		TextView title = tour.findViewById(R.id.feature_title);
		// The two pages of version 1.0's tour; the title shows the first page.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("New feature 1", title.getText().toString());

		tour.findViewById(R.id.next_button).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("New feature 2", title.getText().toString());
		// On the last page the plain next button is hidden and the last-page button takes its
		// place.
		assertEquals(View.INVISIBLE, tour.findViewById(R.id.next_button).getVisibility());
		assertEquals(View.VISIBLE, tour.findViewById(R.id.next_button_last).getVisibility());

		tour.findViewById(R.id.next_button_last).performClick();
		// Leaving the tour finishes this activity after starting the main screen.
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

		// A new FeaturesUtil instance must read the seen version back from storage, so no tour
		// fragment is added and the activity goes straight to main.
		newProcess();
		launcher = launch();
		assertNull(launcher.findFragmentById(R.id.main_container, NewFeaturesFragment.class));
		assertTrue(launcher.isFinishing());
		assertEquals(MainActivity.class.getName(), startedActivity());
	}
}
