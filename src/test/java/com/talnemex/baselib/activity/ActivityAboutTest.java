/*
 * Tests the about screen: its version texts, the rate button's store link, and the legal
 * agreement, which is either bundled or downloaded from a local HTTP stub that serves files from a
 * temporary folder. legal() taps the button, waits for a no-op task on the app's executor to
 * finish, and then idles the main looper before it reads the WebView. AgreementApp takes the
 * agreement path from a static field, so a test can change it between taps. The stub is stopped
 * after each test that started one.
 */
package com.talnemex.baselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.test.TestApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import stubserver.HttpStub;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

	/** The test app with its agreement on a server, as an app overrides getUserAgreementPath(). */
	public static class AgreementApp extends TestApplication {
		/**
		 * Read on every getUserAgreementPath call, so a new value takes effect on the next tap.
		 */
		static String sPath;

		@Override
		public String getUserAgreementPath() {
			return sPath;
		}
	}

	/**
	 * Holds the files the stub serves; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder mData = new TemporaryFolder();
	/**
	 * Only the agreement tests start the stub, which is why stopStub checks for null.
	 */
	private HttpStub mStub;

	@After
	public void stopStub() {
		if (mStub != null) {
			mStub.stop();
		}
	}

	private static String text(ActivityAbout about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}

	/** Taps "legal" and waits until the agreement download (on the app's one-thread executor) and its rendering end. */
	private static WebView legal(ActivityAbout about) throws Exception {
		about.findViewById(R.id.legal).performClick();
		// Waiting on an empty task returns only after the tasks queued before it have run, the
		// download included; the 10-second limit makes the test fail instead of hang.
		ApplicationBase.getInstance().getExecutor().submit(new Runnable() {
			@Override
			public void run() {
			}
		}).get(10, TimeUnit.SECONDS);
		// Then runs whatever work the download left queued on the main thread, so the view is read
		// in its final state.
		shadowOf(Looper.getMainLooper()).idle();
		return about.findViewById(android.R.id.message);
	}

	@Test
	public void aboutShowsVersionRatesAndShowsTheBundledEulaUntilBack() throws Exception {
		ActivityAbout about = Robolectric.setupActivity(ActivityAbout.class);
		assertEquals("Version 1.0", text(about, R.id.version));
		assertEquals("Build 1", text(about, R.id.build));
		assertEquals("Version 1.0 (1)", text(about, R.id.version_and_build));
		// The year is read from the calendar when the test runs, so the check holds in any year.
		assertTrue(text(about, R.id.copyright).endsWith(" " + new GregorianCalendar().get(GregorianCalendar.YEAR)));

		about.findViewById(R.id.rate).performClick();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The store link uses the test app's package id.
		assertEquals("market://details?id=com.talnemex.test", market.getDataString());

		WebView eula = legal(about);
		assertEquals(View.VISIBLE, eula.getVisibility());
		// While the agreement is shown, the rate button is hidden.
		assertEquals(View.INVISIBLE, about.findViewById(R.id.rate).getVisibility());
		assertTrue(shadowOf(eula).getLastLoadData().data.contains("End User License Agreement"));

		// The first back press only hides the agreement and brings "legal" back; the second one
		// finishes the activity.
		about.onBackPressed();
		assertEquals(View.INVISIBLE, eula.getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.legal).getVisibility());
		assertFalse(about.isFinishing());
		about.onBackPressed();
		assertTrue(about.isFinishing());
	}

	/** A failed download leaves the agreement hidden and is tried again; a loaded one is shown again without a new download. */
	@Test
	@Config(application = AgreementApp.class)
	public void remoteAgreementIsRetriedAfterAnErrorAndLoadedOnce() throws Exception {
		File data = mData.newFolder();
		Files.write(new File(data, "terms.html").toPath(), "<html><head></head><body>Remote terms</body></html>".getBytes("UTF-8"));
		// Port 0 lets the stub pick a free port, which port() reports.
		mStub = HttpStub.start(0, data);
		ActivityAbout about = Robolectric.setupActivity(ActivityAbout.class);
		AgreementApp.sPath = "http://localhost:" + mStub.port() + "/missing-terms";
		// The stub has no missing-terms file, so the download fails and the agreement stays
		// hidden.
		assertEquals(View.INVISIBLE, legal(about).getVisibility());

		AgreementApp.sPath = "http://localhost:" + mStub.port() + "/terms.html";
		WebView eula = legal(about);
		assertEquals(View.VISIBLE, eula.getVisibility());
		assertTrue(shadowOf(eula).getLastLoadData().data.contains("Remote terms"));
		// After back, the third tap shows the agreement again, and the stub has seen only two
		// requests, the failed one and the successful one.
		about.onBackPressed();
		assertEquals(View.VISIBLE, legal(about).getVisibility());
		assertEquals(2, mStub.received().size());
	}

	/** An agreement whose style tag has attributes is shown, without its own style. */
	@Test
	@Config(application = AgreementApp.class)
	public void agreementWithStyleAttributesIsShown() throws Exception {
		File data = mData.newFolder();
		Files.write(new File(data, "terms.html").toPath(),
				"<html><head><style type=\"text/css\">p{color:red}</style></head><body><p>Styled terms</p></body></html>".getBytes("UTF-8"));
		mStub = HttpStub.start(0, data);
		ActivityAbout about = Robolectric.setupActivity(ActivityAbout.class);
		AgreementApp.sPath = "http://localhost:" + mStub.port() + "/terms.html";
		ShadowWebView.LoadData shown = shadowOf(legal(about)).getLastLoadData();
		assertTrue(shown != null && shown.data.contains("Styled terms"));
		// The body text reaches the WebView but the agreement's own style rule does not.
		assertFalse(shown.data.contains("p{color:red}"));
	}

	/** Without a store app, "rate" opens the store's web page. */
	@Test
	public void rateFallsBackToTheWebStore() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talnemex.test"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// Only the web store URL resolves to an activity, and checkActivities(true) makes the
		// shadow throw when an intent that nothing resolves is started, as happens on a device
		// without a store app.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		app.checkActivities(true);

		ActivityAbout about = Robolectric.setupActivity(ActivityAbout.class);
		about.findViewById(R.id.rate).performClick();
		assertEquals(web.getDataString(), app.getNextStartedActivity().getDataString());
	}
}
