/*
 * Drives the player UI fragments and two widgets inside PlayerHost, as a user and a player would.
 * PlayerHost records each listener call as a string in host.calls, and the tests compare those
 * lists. Time moves by idling Robolectric's main looper for a given number of milliseconds. Where
 * a control times a hold by the wall clock, the tests also sleep the real thread. Touches and key
 * events go straight to views. drawnClip captures the clip a widget draws with, to measure how
 * much of it shows.
 */
package com.talnemex.tv;

import static com.talnemex.tv.OverlaysTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.AudioTrackChoiceList;
import com.talnemex.baselib.fragment.FragmentPlayerBandwidthChoiceList;
import com.talnemex.tv.fragments.BaseHidablePlayerControl;
import com.talnemex.tv.fragments.TvSystemUiVisibilityController;
import com.talnemex.tv.fragments.VodControls;
import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.utils.PlayerPreferenceViewHolder;
import com.talnemex.widgets.ImageProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player UI fragments and widgets, driven through a host activity as a user and a player would. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

	private static void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static PlayerHost host() {
		return Robolectric.buildActivity(PlayerHost.class).setup().get();
	}

	private static PlayerHost show(PlayerHost host, Fragment fragment) {
		// Added under the tag "fragment" into fullscreen_main. The 100 ms idle lets the
		// transaction commit, so getView() is not null afterwards.
		host.setContainerFragment(fragment, "fragment", R.id.fullscreen_main);
		idleFor(100);
		return host;
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both 0, and x and y are relative to the view that receives
		// the event.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void key(View view, int keyCode) {
		// A down followed by an up makes one full key press with a repeat count of 0.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** The part of a view's canvas its onDraw clips to last: the part of the drawing the user sees. */
	private static RectF drawnClip(View view) {
		// Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
		// out. If onDraw never clips, the result stays an all-zero RectF.
		final RectF clip = new RectF();
		// The canvas records each clip instead of applying it. Each clipRect overload overwrites
		// the same RectF, so the last clip made while drawing is the one returned.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public boolean clipRect(RectF rect) {
				clip.set(rect);
				return true;
			}

			@Override
			public boolean clipRect(float left, float top, float right, float bottom) {
				clip.set(left, top, right, bottom);
				return true;
			}
		});
		return clip;
	}

	private static PlayerTrackInfo video(int bitrate, int height, boolean playing) {
		// The width is derived in integer arithmetic as height * 16 / 9, e.g. 720 → 1280 and 270 →
		// 480.
		return new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO, playing, bitrate, null, null, height * 16 / 9, height, 0, 0);
	}

	private static PlayerTrackInfo audio(String name, boolean playing) {
		// The name is passed for both text fields; the bitrate and size are 0.
		return new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO, playing, 0, name, name, 0, 0, 0, 0);
	}

	/**
	 * Every child must be a RadioButton. A checked row is prefixed with "*", so "[*Auto, 720p]"
	 * means Auto is selected.
	 */
	private static List<String> rows(RadioGroup group) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton row = (RadioButton) group.getChildAt(i);
			rows.add((row.isChecked() ? "*" : "") + row.getText());
		}
		return rows;
	}

	@Test
	public void vodControlsSeekPauseAndHide() throws Exception {
		// A 600000 ms duration, shown as 10:00, and the same value PlayerHost reports as the VOD
		// duration.
		VodControls vod = VodControls.newInstance(600000, false);
		// Set before the fragment is shown, so the 3000 ms hide timeout is in its arguments when
		// it starts.
		vod.getArguments().putInt(BaseHidablePlayerControl.KEY_HIDE_TIMEOUT, 3000);
		PlayerHost host = host();
		// The controls read this through getCurrentPosition: 30000 ms shows as 00:30, and the
		// bar's progress is in milliseconds.
		host.position = 30000;
		show(host, vod);
		View view = vod.getView();
		SeekBar bar = (SeekBar) view.findViewById(R.id.fullscreen_vod_timeline);
		ToggleButton pause = (ToggleButton) view.findViewById(R.id.fullscreen_buttons_pause);
		assertEquals("00:30 10:00 30000", text(view, R.id.fullscreen_elapsed_time) + " " + text(view, R.id.fullscreen_total_time) + " " + bar.getProgress());
		assertTrue(pause.isChecked());

		// Pause keeps the controls up; play hides them after hideTime.
		pause.performClick();
		// 5000 ms is past the 3000 ms timeout, yet the later assertion shows no "ui" call: while
		// paused the controls stay up.
		idleFor(5000);
		assertFalse(pause.isChecked());
		pause.performClick();
		// The hide must land between 2900 and 3100 ms after play, so a timeout counted from
		// anything else would fail one of the two checks.
		idleFor(2900);
		assertEquals("[pause, play]", host.calls.toString());
		idleFor(200);
		assertEquals("[pause, play, ui 4]", host.calls.toString());

		// Fast forward held for 5 s: 20 s steps, each when the player completed the last seek, longer after 4 s
		// (the hold is timed by the wall clock).
		host.calls.clear();
		View forward = view.findViewById(R.id.fullscreen_buttons_fast_forward);
		// Ten rounds of 500 ms looper time plus a 500 ms real sleep give 5 s on both clocks.
		// During that time PlayerHost completes each seek 500 ms after it is asked.
		touch(forward, MotionEvent.ACTION_DOWN, 0, 0);
		for (int i = 0; i < 10; i++) {
			idleFor(500);
			Thread.sleep(500);
		}
		assertTrue(text(view, R.id.fullscreen_seek_relative_time).startsWith("+0"));
		touch(forward, MotionEvent.ACTION_UP, 0, 0);
		idleFor(1000);
		List<String> calls = host.calls;
		assertEquals("pause", calls.get(0));
		assertEquals("play", calls.get(calls.size() - 1));
		// substring(5) strips the "seek " prefix. The first step is 30000 + 20000 = 50000, the
		// next adds another 20000, and a last gap over 20000 shows the step grew.
		int first = Integer.parseInt(calls.get(1).substring(5)), second = Integer.parseInt(calls.get(2).substring(5));
		int last = Integer.parseInt(calls.get(calls.size() - 2).substring(5)), before = Integer.parseInt(calls.get(calls.size() - 3).substring(5));
		assertEquals(50000, first);
		assertEquals(20000, second - first);
		assertTrue(calls.toString(), last - before > 20000);

		// D-pad: right moves the bar by a 20th, center commits.
		host.calls.clear();
		// Halfway through 600000. A 20th of the duration is 30000, so right then center must seek
		// to 330000 and then play.
		host.position = 300000;
		idleFor(1000);
		bar.requestFocus();
		key(bar, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(bar, KeyEvent.KEYCODE_DPAD_CENTER);
		idleFor(1000);
		assertEquals("[seek 330000, play]", host.calls.toString());

		// Dragging the seek bar to three quarters seeks there.
		host.calls.clear();
		// Track width without padding, so paddingLeft + width / 2 is the middle (300000) and
		// paddingLeft + width * 3 / 4 is about 450000. The 6000 tolerance absorbs rounding in the
		// bar.
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + width / 2f, 5);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getPaddingLeft() + width * 3 / 4f, 5);
		idleFor(100);
		touch(bar, MotionEvent.ACTION_UP, bar.getPaddingLeft() + width * 3 / 4f, 5);
		idleFor(1000);
		assertEquals(450000, bar.getProgress(), 6000);
		// The press at the middle seeks to 300000 at once, and the commit on release seeks to
		// wherever the bar ended up.
		assertEquals("[seek 300000, pause, play, seek " + bar.getProgress() + "]", host.calls.toString());
	}

	/** A drag to the very start while a seek is in flight, and a held center key on a seek button. */
	@Test
	public void vodControlsSeekToTheStartAndHoldTheCenterKey() throws Exception {
		VodControls vod = VodControls.newInstance(600000, false);
		PlayerHost host = host();
		// No hide timeout is set here; the test only checks seeks.
		host.position = 300000;
		show(host, vod);
		idleFor(1000);
		SeekBar bar = (SeekBar) vod.getView().findViewById(R.id.fullscreen_vod_timeline);
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		// The press sends a seek to the progress under the finger. The move to x = 0 comes 100 ms
		// later, while PlayerHost's 500 ms seek is still pending.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + width * 3 / 4f, 5);
		int target = bar.getProgress();
		idleFor(100);
		touch(bar, MotionEvent.ACTION_MOVE, 0, 5);
		idleFor(1000);
		touch(bar, MotionEvent.ACTION_UP, 0, 5);
		idleFor(1000);
		// The drag to the start must still yield a seek to 0 after the first seek completes,
		// followed by play.
		assertEquals("[seek " + target + ", pause, seek 0, play]", host.calls.toString());
		// Moving the host's position 1000 ms later must move the bar too, so the bar follows the
		// player again once the drag ends.
		host.position = 10000;
		idleFor(1000);
		assertEquals(10000, bar.getProgress());

		// Key repeats of a held center key neither pause nor seek again.
		host.calls.clear();
		View forward = vod.getView().findViewById(R.id.fullscreen_buttons_fast_forward);
		// Four down events with repeat counts 0 to 3 model a held key. Only the first may act:
		// 10000 + 20000 gives the single seek to 30000.
		for (int repeat = 0; repeat < 4; repeat++) {
			forward.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, repeat));
		}
		forward.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		idleFor(1000);
		assertEquals("[pause, seek 30000, play]", host.calls.toString());
	}

	/** A screen that does not take the VOD controls' calls still shows them, and their buttons do nothing. */
	@Test
	public void vodControlsShowOnAScreenWithoutTheirListener() {
		// PlainHost implements none of the controls' listener interfaces, so a press on forward
		// must not throw, and the times stay at 00:00 and 10:00.
		PlainHost host = Robolectric.buildActivity(PlainHost.class).setup().get();
		VodControls vod = VodControls.newInstance(600000, false);
		host.setContainerFragment(vod, "fragment", R.id.fullscreen_main);
		idleFor(1000);
		View view = vod.getView();
		View forward = view.findViewById(R.id.fullscreen_buttons_fast_forward);
		touch(forward, MotionEvent.ACTION_DOWN, 0, 0);
		touch(forward, MotionEvent.ACTION_UP, 0, 0);
		idleFor(1000);
		assertEquals("00:00 10:00", text(view, R.id.fullscreen_elapsed_time) + " " + text(view, R.id.fullscreen_total_time));
	}

	/**
	 * Provides only the fullscreen_main container that the fragments are placed into.
	 */
	public static class PlainHost extends BaseSupportActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout main = new FrameLayout(this);
			main.setId(R.id.fullscreen_main);
			setContentView(main);
		}
	}

	@Test
	public void audioTrackListChecksThePlayingTrackAndHandsTheChoice() {
		// Array indices are video 0, eng 1 and rus 2. The 2 passed to newInstance matches the
		// playing Russian track, and the labels show full language names.
		PlayerTrackInfo[] tracks = { video(1200000, 720, true), audio("eng", false), audio("rus", true) };
		PlayerHost host = host();
		show(host, AudioTrackChoiceList.newInstance(tracks, 2, host));
		RadioGroup group = (RadioGroup) host.findViewById(R.id.tracks_radio_group);
		assertEquals("[English, *Russian]", rows(group).toString());
		group.getChildAt(1).performClick();
		group.getChildAt(0).performClick();
		// Between them, the two clicks must record exactly one audio choice with index 1 and then
		// one UI visibility change.
		assertEquals("[audio 1, ui 4]", host.calls.toString());
	}

	@Test
	public void bandwidthListShowsQualitiesAndHandsTheBitrate() {
		// The video track with bitrate and height 0 gets no row, the 64 kbps track with height 0
		// is listed as "Audio only", and the others follow from highest bitrate down after Auto.
		PlayerTrackInfo[] tracks = { audio("eng", true), video(0, 0, false), video(1200000, 720, true), video(400000, 270, false),
				new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO, false, 64000, null, null, 0, 0, 0, 0) };
		PlayerHost host = host();
		FragmentPlayerBandwidthChoiceList list = FragmentPlayerBandwidthChoiceList.newInstance(tracks, host);
		show(host, list);
		RadioGroup group = (RadioGroup) host.findViewById(R.id.bandwidths_radio_group);
		assertEquals("[*Auto, 720p, 270p, Audio only]", rows(group).toString());

		// The triangle fills up to the quality playing: full at the best, half at the middle one.
		View triangle = host.findViewById(R.id.triangle_progress);
		assertTrue(triangle.getHeight() > 0);
		// A top clip of 0 means the triangle is drawn in full while the best quality plays.
		assertEquals(0, drawnClip(triangle).top, 0.01);
		list.setActualBandwidth(400000);
		// At 400000, the middle of the three listed bitrates, the clip starts halfway down, so
		// half the triangle shows (within 1 px).
		assertEquals(triangle.getHeight() / 2f, drawnClip(triangle).top, 1);

		// Row 2 is 270p, so its choice hands 400000 to the listener, after a UI change.
		group.getChildAt(2).performClick();
		assertEquals("[ui 4, bandwidth 400000]", host.calls.toString());

		// Audio alone: no qualities to list.
		PlayerHost audioOnly = show(host(), FragmentPlayerBandwidthChoiceList.newInstance(new PlayerTrackInfo[] { audio("eng", true) }, null));
		assertEquals(0, ((RadioGroup) audioOnly.findViewById(R.id.bandwidths_radio_group)).getChildCount());
	}

	@Test
	public void swipesChangeBrightnessAndVolumeAndTapsToggleTheUi() {
		TvSystemUiVisibilityController controller = TvSystemUiVisibilityController.newInstance();
		PlayerHost host = show(host(), controller);
		View layer = controller.getView();
		// Up on the left half by half the short screen side, then down on the right by a quarter of it.
		touch(layer, MotionEvent.ACTION_DOWN, 60, 400);
		touch(layer, MotionEvent.ACTION_MOVE, 62, 300);
		touch(layer, MotionEvent.ACTION_MOVE, 62, 240);
		touch(layer, MotionEvent.ACTION_UP, 62, 240);
		touch(layer, MotionEvent.ACTION_DOWN, 300, 100);
		touch(layer, MotionEvent.ACTION_MOVE, 302, 200);
		touch(layer, MotionEvent.ACTION_MOVE, 302, 180);
		touch(layer, MotionEvent.ACTION_UP, 302, 180);
		// Two taps 100 ms apart: the first records visibility 4 and the second 0, toggling the UI.
		for (int i = 0; i < 2; i++) {
			touch(layer, MotionEvent.ACTION_DOWN, 150, 200);
			touch(layer, MotionEvent.ACTION_UP, 150, 200);
			idleFor(100);
		}
		assertEquals("[brightness 0.70, volume -0.35, ui 4, ui 0]", host.calls.toString());
	}

	@Test
	public void preferencePopupShowsTheLevelAndHides() throws Exception {
		PlayerHost host = host();
		FrameLayout popup = new FrameLayout(host);
		ImageProgressBar full = new ImageProgressBar(host, null);
		// The second bar is built with progress_inverse set to true, so it draws the remainder of
		// the level instead of the level itself.
		ImageProgressBar empty = new ImageProgressBar(host, Robolectric.buildAttributeSet().addAttribute(R.attr.progress_inverse, "true").build());
		full.setId(R.id.view_full);
		empty.setId(R.id.view_empty);
		popup.addView(full, 100, 20);
		popup.addView(empty, 100, 20);
		popup.setVisibility(View.INVISIBLE);
		host.main.addView(popup);
		PlayerPreferenceViewHolder holder = new PlayerPreferenceViewHolder(popup);

		holder.show(PlayerPreferenceViewHolder.PREFERENCE_VOLUME, 0.4f);
		assertEquals(View.VISIBLE, popup.getVisibility());
		// Polls up to 500 rounds, advancing looper time by 10 ms and real time by 20 ms, until the
		// inverse bar has its drawable.
		for (int i = 0; i < 500 && empty.getDrawable() == null; i++) {
			idleFor(10);
			Thread.sleep(20);
		}
		// Checks which drawable resource each bar's bitmap came from: volume_max for the filled
		// bar and volume_min for the rest.
		assertEquals(R.drawable.volume_max, shadowOf(((BitmapDrawable) full.getDrawable()).getBitmap()).getCreatedFromResId());
		assertEquals(R.drawable.volume_min, shadowOf(((BitmapDrawable) empty.getDrawable()).getBitmap()).getCreatedFromResId());
		RectF shown = drawnClip(full), rest = drawnClip(empty);
		// The filled part must end exactly where the rest begins, and its width must be 0.4 of the
		// two together, matching the 0.4f level shown.
		assertEquals(shown.right, rest.left, 0.01);
		assertEquals(0.4f, (shown.right - shown.left) / (rest.right - shown.left), 0.01);

		// Without a further show, the popup hides itself within 1500 ms.
		idleFor(1500);
		assertEquals(View.INVISIBLE, popup.getVisibility());
	}

	@Test
	public void trackListsSurviveAParceledActivityState() {
		PlayerTrackInfo[] tracks = { audio("eng", true), video(1200000, 720, true) };
		// Built with no listener. Each list is saved and restored in turn.
		Fragment[] lists = { AudioTrackChoiceList.newInstance(tracks, 0, null), FragmentPlayerBandwidthChoiceList.newInstance(tracks, null) };
		int[] groups = { R.id.tracks_radio_group, R.id.bandwidths_radio_group };
		for (int i = 0; i < lists.length; i++) {
			ActivityController<PlayerHost> controller = Robolectric.buildActivity(PlayerHost.class).setup();
			controller.get().setContainerFragment(lists[i], "fragment", R.id.fullscreen_main);
			idleFor(100);
			Bundle state = new Bundle();
			// Pause and stop come first, as on a real device, before the state is saved.
			controller.pause().stop().saveInstanceState(state);
			Parcel parcel = Parcel.obtain();
			// Writing the bundle to a Parcel and reading it back forces every saved value, track
			// infos included, through real parceling. setDataPosition(0) rewinds the parcel so the
			// read starts at the beginning.
			parcel.writeBundle(state);
			parcel.setDataPosition(0);
			Bundle restored = parcel.readBundle(getClass().getClassLoader());
			// A new activity built from the restored bundle recreates the fragment on its own, and
			// its rows must match the original's, checked marks included.
			PlayerHost host = Robolectric.buildActivity(PlayerHost.class).setup(restored).get();
			idleFor(100);
			assertEquals(rows((RadioGroup) controller.get().findViewById(groups[i])), rows((RadioGroup) host.findViewById(groups[i])));
		}
	}
}
