/*
 * Tests how DeviceIdUtils builds the device id for two values of R.integer.device_id_version, and
 * how UserAgent reads and encodes the default WebView agent. Each test sets Robolectric's secure
 * settings, telephony shadow or WebSettings shadow before the first call into the code under test.
 * LegacyIdApp wraps the app's Resources so that only one integer differs between the two id tests.
 * The user-agent test clears the static singleton by reflection both before and after it runs.
 */
package com.talnemex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.test.MainActivity;
import com.talnemex.test.TestApplication;
import com.talnemex.tools.dev.console.DevConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebSettings;

import java.math.BigInteger;
import java.security.MessageDigest;

/** The device id that R.integer.device_id_version selects, and the user agent. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

	/** Version 2 (as shipped): md5 of android id, serial and the wlan0/eth0 MACs, kept once made. */
	@Test
	public void deviceIdCommandShowsTheStoredV2Id() throws Exception {
		Application app = ApplicationBase.getInstance();
		// The android id must be in place before the first id is made. Once the id has been made
		// and stored, later changes are ignored, as the last two lines of this test show.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// No getprop on this machine: the serial enters the hash as "empty".
		String expected = md5("a1b2c3" + "empty" + DeviceIdUtils.getMACAddress("wlan0") + DeviceIdUtils.getMACAddress("eth0"));

		// Setting up MainActivity gives DevConsole a live activity. The #did command returns true
		// when handled, and its dialog only appears once the main looper has run its pending work.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(DevConsole.getInstance().processCommand("#did"));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's message holds the id as 32 hex digits, the same form that md5 below
		// produces.
		assertEquals(expected, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		// A new android id after the first read must not change the result, because the stored id
		// is returned rather than a fresh hash.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
		assertEquals(expected, DeviceIdUtils.getDeviceId());
	}

	/** Version 1: the legacy id, a hash of the android id and one of the IMEI. */
	@Test
	@Config(application = LegacyIdApp.class)
	public void versionOneSelectsTheLegacyId() {
		Application app = ApplicationBase.getInstance();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// Reading the IMEI needs READ_PHONE_STATE; the telephony shadow then returns the given
		// device id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		// The legacy form is the absolute String.hashCode of the android id, an underscore, then
		// the absolute hashCode of the IMEI.
		assertEquals(Math.abs("a1b2c3".hashCode()) + "_" + Math.abs("356938035643809".hashCode()), DeviceIdUtils.getDeviceId());
	}

	@Test
	public void userAgentComesFromWebSettingsAndEncodesToAscii() throws Exception {
		// sInstance is cleared so that getUserAgent builds a new agent from the default set below,
		// not one left over from another test.
		java.lang.reflect.Field instance = UserAgent.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null); // a singleton that outlives each test's application
		ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Mobile Caf\u00e9");

		UserAgent agent = ApplicationBase.getInstance().getUserAgent();
		assertEquals("Mozilla/5.0 (Linux; Android 15) Mobile Caf\u00e9", agent.getAsString());
		// In the encoded form the non-ASCII character becomes '?', while getAsString keeps the
		// text unchanged.
		assertEquals("Mozilla/5.0 (Linux; Android 15) Mobile Caf?", agent.getEncoded());
		// getInstance with the application yields an agent equal to the one getUserAgent returned.
		assertEquals(agent, UserAgent.getInstance(ApplicationBase.getInstance()));
		// Cleared again so that later tests build their own agent.
		instance.set(null, null);
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// Signum 1 reads the digest as a positive number. %032x keeps leading zeros, so a digest
		// whose first byte is 0x0a prints as "0a…" rather than "a…".
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** The test app with device_id_version = 1, as a build variant would set it. */
	public static class LegacyIdApp extends TestApplication {
		/**
		 * Built on first use from the base resources' assets, metrics and configuration, then
		 * kept, so every later call returns the same wrapper.
		 */
		private Resources mResources;

		@Override
		public Resources getResources() {
			if (mResources == null) {
				Resources base = super.getResources();
				mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public int getInteger(int id) {
						// Only device_id_version is forced to 1; every other integer comes from
						// the normal resources.
						return id == R.integer.device_id_version ? 1 : super.getInteger(id);
					}
				};
			}
			return mResources;
		}
	}
}
