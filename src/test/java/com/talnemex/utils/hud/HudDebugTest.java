/*
 * Robolectric tests that open the debug log overlay in three ways: through the console's #dbg
 * command, through the dev menu switch, and by binding HudDebugService directly. They then check
 * the shown text, trimming, the copy to the clipboard on a tap, stream switching, dragging and
 * pinch scaling. The static helpers are package-private so other tests in this package can reuse
 * them: idle drains the main looper, hudWindow finds the visible overlay among the window
 * manager's views, touch, tap and pinch dispatch synthetic pointer events, and screenshot writes a
 * PNG. setUp enables real service binding and overlay permission before each test. tearDown closes
 * the process-wide window so no test inherits it.
 */
package com.talnemex.utils.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.tools.dev.console.DevConsole;
import com.talnemex.tools.dev.menu.DevCategory;
import com.talnemex.tools.dev.menu.DevMenu;
import com.talnemex.tools.dev.menu.DevMenuActivity;
import com.talnemex.tools.dev.menu.DevOption;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.log.HudLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The debug log window (HudDebug, HudDebugService) as the console and the dev menu open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudDebugTest {
	@Before
	public void setUp() {
		// bindService creates the manifest's service and connects, as Android does
		System.setProperty("robolectric.bindRealServices", "true");
		// Makes the shadow settings report that the app may draw over other apps, so the overlay
		// window can be added.
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void tearDown() {
		// HudDebug is process-wide and outlives this test's Application
		if (HudDebug.getInstance().isDebugWindowOpened()) {
			// This runs only while the window is open, so the call closes it. Otherwise the window
			// and its log listener would carry over into the next test.
			HudDebug.getInstance().showDebugWindow(RuntimeEnvironment.getApplication(), 0);
		}
		// Cleared so later tests in the same JVM fall back to Robolectric's default of not binding
		// real services.
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void consoleDbgShowsLogLinesTrimsThemCopiesOnTapAndSwitchesStreams() throws IOException {
		// The number after #dbg is the AUTO_ERASE value whose 3000-character limit is checked
		// below.
		assertTrue(DevConsole.getInstance().processCommand("#dbg 3"));
		idle();
		ViewGroup window = (ViewGroup) hudWindow();
		// Child 1 holds the log text and child 3 is the stream-1 button. The drag test expects
		// child 2, another stream button, to stay invisible.
		TextView log = (TextView) window.getChildAt(1);
		View stream1 = window.getChildAt(3);

		LogTv.i("Test", "first line");
		LogTv.e("Test", "an error");
		idle();
		assertTrue(log.getText().toString().contains("first line"));
		assertTrue(log.getText().toString().contains("an error"));
		// AUTO_ERASE 3: the log stays within 3000 characters, the oldest lines go (HudLogger's call)
		String words = new String(new char[40]).replace("\0", "word ");
		for (int i = 0; i < 16; i++) {
			HudDebug.getInstance().log(0, "line " + i + " " + words);
		}
		idle();
		String text = log.getText().toString();
		assertTrue(text.length() <= 3000);
		assertTrue(text.contains("line 15 word"));
		assertFalse(text.contains("first line"));

		// A tap in the window both shows the stream buttons and copies the current log, as the
		// next two asserts check.
		tap(window, 120, 110);
		assertEquals(View.VISIBLE, stream1.getVisibility());
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds exactly the trimmed text read before the tap.
		assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		screenshot(window, "hud-debug-window.png");

		// stream 1 takes its own lines; LogTv writes stream 0
		stream1.performClick();
		// Switching to stream 1 empties the view before any of its lines arrive.
		assertEquals("", log.getText().toString());
		LogTv.i("Test", "app line");
		HudDebug.getInstance().log(1, "stream one line");
		idle();
		assertTrue(log.getText().toString().contains("stream one line"));
		assertFalse(log.getText().toString().contains("app line"));

		// Without a number, #dbg acts as a toggle: here it closes the open window, and in the drag
		// test it opens one.
		assertTrue(DevConsole.getInstance().processCommand("#dbg"));
		idle();
		assertFalse(HudDebug.getInstance().isDebugWindowOpened());
		assertNull(hudWindow());
		// Closing also unregisters the HUD from HudLogger, so log calls no longer reach it.
		assertNull(HudLogger.getInstance().getEventsListener());
	}

	@Test
	public void devMenuWindowSwitchOpensAndClosesTheWindow() {
		RecyclerView list = (RecyclerView) Robolectric.buildActivity(DevMenuActivity.class).setup().get()
				.findViewById(com.talnemex.tools.dev.R.id.dev_menu_list);
		// Scrolling first makes sure the row is laid out. findViewHolderForAdapterPosition returns
		// null for rows that are not bound.
		int position = windowOptionPosition();
		list.scrollToPosition(position);
		idle();
		SwitchCompat toggle = (SwitchCompat) list.findViewHolderForAdapterPosition(position).itemView
				.findViewById(com.talnemex.tools.dev.R.id.switcher);

		toggle.performClick();
		idle();
		assertTrue(HudDebug.getInstance().isDebugWindowOpened());
		assertNotNull(hudWindow());
		assertTrue(toggle.isChecked());
		assertNotNull(HudLogger.getInstance().getEventsListener());

		toggle.performClick();
		idle();
		assertFalse(HudDebug.getInstance().isDebugWindowOpened());
		assertNull(hudWindow());
		assertFalse(toggle.isChecked());
		assertNull(HudLogger.getInstance().getEventsListener());
	}

	/** A binding without the optional AUTO_ERASE extra; each HTML entry takes a line of its own. */
	@Test
	public void bindsWithoutExtrasAndHtmlEntriesEndTheirLines() {
		// A one-element array lets the anonymous connection hand the service back to the test.
		final HudDebugService[] bound = new HudDebugService[1];
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is HUDBase.LocalBinder, and getService returns the base type, hence
				// the cast.
				bound[0] = (HudDebugService) ((HUDBase.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Context app = RuntimeEnvironment.getApplication();
		// With real binding enabled, BIND_AUTO_CREATE creates the service; the following idle
		// delivers onServiceConnected.
		assertTrue(app.bindService(new Intent(app, HudDebugService.class), connection, Context.BIND_AUTO_CREATE));
		idle();
		HudDebugService service = bound[0];
		service.openView();
		service.addHtml(0, "<b>first</b>");
		service.addHtml(0, "second");
		idle();
		// Two entries must yield exactly two lines. endsWith is used because a line may carry a
		// prefix and the HTML tags are rendered rather than shown.
		String[] lines = ((TextView) ((ViewGroup) hudWindow()).getChildAt(1)).getText().toString().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].endsWith("first"));
		assertTrue(lines[1].endsWith("second"));
		service.closeView();
		app.unbindService(connection);
	}

	/** HUDViewBase: one finger moves the window, two scale it within two buttons and the screen. */
	@Test
	public void dragMovesTheWindowAndPinchScalesIt() {
		DevConsole.getInstance().processCommand("#dbg");
		idle();
		ViewGroup window = (ViewGroup) hudWindow();
		assertEquals(240, window.getWidth());
		assertEquals(135, window.getHeight());

		// a drag is no tap: the stream buttons stay hidden
		touch(window, MotionEvent.ACTION_DOWN, 100, 50);
		// The finger moves by (30, 40), and the window's layout position must end at (30, 40).
		touch(window, MotionEvent.ACTION_MOVE, 130, 90);
		touch(window, MotionEvent.ACTION_UP, 130, 90);
		assertEquals(30, ((android.view.WindowManager.LayoutParams) window.getLayoutParams()).x);
		assertEquals(40, ((android.view.WindowManager.LayoutParams) window.getLayoutParams()).y);
		assertEquals(View.INVISIBLE, window.getChildAt(2).getVisibility());

		// pinching in below two button sizes (2 * 76 px) leaves the window as it is
		pinch(window, 120, 40);
		assertEquals(240, window.getWidth());
		assertEquals(135, window.getHeight());
		// pinching out stops at the screen width, keeping the aspect
		pinch(window, 40, 160);
		assertEquals(320, window.getWidth());
		assertEquals(180, window.getHeight());
		pinch(window, 120, 40);
		assertEquals(270, window.getWidth());
		// The aspect holds again: 270 * 135 / 240 = 151.875, which is shown as 152.
		assertEquals(152, window.getHeight());
	}

	static void idle() {
		// Runs every task already due on the paused main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The HUD window on the screen, null when there is none. */
	static View hudWindow() {
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
				.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			// Only a visible HUD view counts, so a view that is still held but hidden reads as no
			// window.
			if (view instanceof HUDBase.HUDViewBase && view.getVisibility() == View.VISIBLE) {
				return view;
			}
		}
		return null;
	}

	static void touch(View view, int action, float... xy) {
		// xy holds x,y pairs, one pair per pointer, and pointer ids are 0, 1, … in that order.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now. The trailing arguments are zero meta state, zero
		// buttons, x and y precision of 1, and zero device, edge flags, source and flags.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		// Drains whatever the view posted, so each event's effects are visible before the next one
		// is sent.
		idle();
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Two fingers on a horizontal line through the window's middle, from one span to another. */
	private static void pinch(View view, float from, float to) {
		float c = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// In order: one finger down, a second finger down, both move to the new span, the second
		// lifts, then the first. For a 240 px window and from = 120, the fingers start at x = 60
		// and x = 180.
		touch(view, MotionEvent.ACTION_DOWN, c - from / 2, y);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, c - from / 2, y, c + from / 2, y);
		touch(view, MotionEvent.ACTION_MOVE, c - to / 2, y, c + to / 2, y);
		touch(view, MotionEvent.ACTION_POINTER_UP | second, c - to / 2, y, c + to / 2, y);
		touch(view, MotionEvent.ACTION_UP, c - to / 2, y);
	}

	/** Adapter position of the dev menu's window switch: the list holds a header per category. */
	private static int windowOptionPosition() {
		// Each category with options adds one header row plus one row per option; empty categories
		// add nothing. For example, with two options in the first category and the switch first in
		// the second category, the rows are header 0, options 1 and 2, header 3, and the method
		// returns 4.
		int position = 0;
		for (DevCategory category : DevMenu.getInstance().getCategories()) {
			if (!category.getOptions().isEmpty()) {
				position++;
				for (DevOption option : category.getOptions()) {
					if (option.getTitleRes() == R.string.dev_menu_window_label) {
						return position;
					}
					position++;
				}
			}
		}
		// Reached only when no option has the window label's title resource.
		throw new AssertionError("no window switch in the dev menu");
	}

	static void screenshot(View view, String name) throws IOException {
		// The bitmap matches the view's size, so the view must already be laid out: createBitmap
		// rejects a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if the target directory is missing.
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
