/*
 * Tests the dev menu's code gate and its screen. @Before starts MainActivity, forces the menu off
 * with "#dm-disable" and clears the recorded starts, so each test begins locked with an empty
 * queue. enableWithCode types "#dm-enable" with a code made from the current day and hour, and
 * "#dm" then starts DevMenuActivity only while the menu is enabled. rows() binds every
 * RecyclerView item through the adapter and gathers rows by section and title. The first test uses
 * those rows to check the layout, the values, the server URL dialog, the log switch and the action
 * rows, and the second shows that wrong codes are refused.
 */
package com.talnemex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnemex.api.ServerUrl;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tools.dev.R;
import com.talnemex.tools.dev.console.DevConsole;
import com.talnemex.tools.dev.menu.DevMenu;
import com.talnemex.tools.dev.menu.DevMenuActivity;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/** The dev menu as a developer reaches it: console commands typed into the host app, then DevMenuActivity. */
@RunWith(RobolectricTestRunner.class)
public class DevMenuTest {
	private Application mApp;
	/**
	 * Kept as a field so the started host stays referenced; "#dm" starts the menu from it.
	 */
	private MainActivity mHost;

	@Before
	public void startHost() {
		mApp = RuntimeEnvironment.getApplication();
		mHost = Robolectric.buildActivity(MainActivity.class).setup().get();
		type("#dm-disable");
		// Clearing the queue keeps starts made during setup from satisfying later assertions.
		shadowOf(mApp).clearNextStartedActivities();
	}

	private static void type(String line) {
		DevConsole.getInstance().processCommand(line);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The code tools/dev/LibraryInit documents: tens digit of (day of month + hour), "alwo", ones digit. */
	private static String devCode(Calendar c) {
		int dayHour = c.get(Calendar.DAY_OF_MONTH) + c.get(Calendar.HOUR_OF_DAY);
		// Example: day 15 at hour 9 gives 24 and "2alwo4"; day 3 at hour 4 gives 7 and "0alwo7",
		// since 7 / 10 is 0.
		return dayHour / 10 + "alwo" + dayHour % 10;
	}

	private static void enableWithCode() {
		String code;
		do {  // typed again if the hour turned meanwhile
			code = devCode(Calendar.getInstance());
			type("#dm-enable " + code);
		} while (!code.equals(devCode(Calendar.getInstance())));
	}

	/** Binds every row as the list does; categories gather options again each time an app starts, so rows may repeat. */
	private static Map<String, Map<String, View>> rows(RecyclerView list) {
		Map<String, Map<String, View>> sections = new LinkedHashMap<>();
		Map<String, View> section = null;
		RecyclerView.Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each position is created and bound by hand, so every row exists without a layout
			// pass or scrolling.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			View row = holder.itemView;
			TextView header = row.findViewById(R.id.header);
			// The title comes from the R.id.header child when there is one; otherwise the row
			// itself must be a TextView.
			String title = (header != null ? header : (TextView) row).getText().toString();
			// Negative view types are category rows, and each one starts a new section; the first
			// item must be a category, since section is null until one is seen.
			if (adapter.getItemViewType(i) < 0) {
				sections.put(title, section = new LinkedHashMap<>());
			} else if (!section.containsKey(title)) {
				section.put(title, row);
			}
		}
		return sections;
	}

	private static String value(View row) {
		return ((TextView) row.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void enabledMenuListsCategoriesAndEditsOptions() {
		enableWithCode();
		assertEquals("Dev menu enabled", ShadowToast.getTextOfLatestToast());
		type("#dm");
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(new ComponentName(mHost, DevMenuActivity.class), intent.getComponent());
		// The menu is built from the very intent "#dm" started, as Android would build it.
		DevMenuActivity menu = Robolectric.buildActivity(DevMenuActivity.class, intent).setup().get();
		Map<String, Map<String, View>> sections = rows((RecyclerView) menu.findViewById(R.id.dev_menu_list));

		// LinkedHashMap keeps the list order, so the order of the keys is checked too.
		assertEquals(Arrays.asList("General", "Device", "Log", "Player"), new ArrayList<>(sections.keySet()));
		assertEquals(Arrays.asList("App version", "Server URL"), new ArrayList<>(sections.get("General").keySet()));
		assertEquals(Arrays.asList("Model", "Manufacturer", "Time zone", "Device ID", "VCAS ID"),
				new ArrayList<>(sections.get("Device").keySet()));
		assertEquals(Arrays.asList("Send log", "Log enabled"), new ArrayList<>(sections.get("Log").keySet()));
		assertEquals(Arrays.asList("Debug window", "Player type", "Renderer", "Player info", "Volume boost", "Run player test"),
				new ArrayList<>(sections.get("Player").keySet()));

		assertEquals(Util.getVersionNameFull(mApp), value(sections.get("General").get("App version")));
		assertEquals(Build.MODEL, value(sections.get("Device").get("Model")));
		assertEquals("surface", value(sections.get("Player").get("Renderer")));

		// The server URL row opens the edit dialog and stores what is typed.
		View serverUrl = sections.get("General").get("Server URL");
		serverUrl.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_text)).setText("http://qa.example.org");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The idle lets the stored value reach ServerUrl and the row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://qa.example.org", ServerUrl.getInstance().getValue());
		// The same row view is updated in place with the new URL.
		assertEquals("http://qa.example.org", value(serverUrl));
		// Going back to the default host keeps later tests on the default.
		type("#dev-host-default");

		// The switch saves its preference.
		SwitchCompat logSwitch = sections.get("Log").get("Log enabled").findViewById(R.id.switcher);
		// The starting state is read rather than assumed, because the flag is stored in
		// preferences.
		boolean logEnabled = LogTv.isLogEnabled();
		assertEquals(logEnabled, logSwitch.isChecked());
		logSwitch.performClick();
		assertEquals(!logEnabled, LogTv.isLogEnabled());
		// The switch stores the flag under "LogTv.enabled" in the app's preferences.
		assertEquals(!logEnabled, ApplicationBase.getInstance().getSharedPreferences().getBoolean("LogTv.enabled", logEnabled));
		logSwitch.performClick();
		assertEquals(logEnabled, LogTv.isLogEnabled());

		// Actions: send log opens a chooser, run player test the test app's launcher activity.
		shadowOf(mApp).clearNextStartedActivities();
		sections.get("Log").get("Send log").performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(mApp).getNextStartedActivity().getAction());
		sections.get("Player").get("Run player test").performClick();
		assertEquals(new ComponentName(mApp, MainActivity.class), shadowOf(mApp).getNextStartedActivity().getComponent());

		type("#dm-disable");
		assertEquals("Dev menu disabled", ShadowToast.getTextOfLatestToast());
		type("#dm");
		// Once disabled, "#dm" starts nothing.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void onlyThisHoursCodeOpensTheGate() {
		// Two hours on, so it stays wrong if the hour turns during the test.
		Calendar nextHour = Calendar.getInstance();
		// Two hours later changes the sum of day and hour, even across midnight: day 15 at hour 23
		// gives 38, and two hours on (day 16 at hour 1) gives 17.
		nextHour.add(Calendar.HOUR_OF_DAY, 2);
		String code = devCode(Calendar.getInstance());
		// Wrong forms: no code, the code for two hours later, the digits without "alwo", upper
		// case, an extra trailing digit, and two spaces before the code.
		for (String wrong : new String[] {"#dm-enable", "#dm-enable " + devCode(nextHour), "#dm-enable " + code.replace("alwo", ""),
				"#dm-enable " + code.toUpperCase(), "#dm-enable " + code + "0", "#dm-enable  " + code}) {
			ShadowToast.reset();
			type(wrong);
			// The typed line is the assertion message, so a failure names the form that got
			// through.
			assertEquals(wrong, "Wrong dev code!", ShadowToast.getTextOfLatestToast());
			assertFalse(DevMenu.getInstance().isDevMenuEnabled());
			type("#dm");
			assertNull(shadowOf(mApp).getNextStartedActivity());
		}
		enableWithCode();
		assertTrue(DevMenu.getInstance().isDevMenuEnabled());
		// The menu is disabled again so the enabled state does not outlast the test.
		type("#dm-disable");
	}
}
