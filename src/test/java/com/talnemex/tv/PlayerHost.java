/*
 * An activity laid out as one FrameLayout with the fullscreen_main id, implementing the listener
 * interfaces the player fragments look up on their host. Every callback appends a plain string to
 * calls, which tests compare as a list. position is what the VOD controls read as the playing
 * position. onSeekTo models a player that finishes a seek seekDelayMs later by calling
 * onSeekComplete on the fragment in fullscreen_main.
 */
package com.talnemex.tv;

import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.AudioTrackChoiceList;
import com.talnemex.baselib.fragment.FragmentPlayerBandwidthChoiceList;
import com.talnemex.tv.fragments.TvSystemUiVisibilityController;
import com.talnemex.tv.fragments.VodControls;

import java.util.ArrayList;
import java.util.List;

/** A full-screen player screen as the player library asks its host to be; it records what the library calls. */
public class PlayerHost extends BaseSupportActivity implements VodControls.OnVodControlsListener,
		TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener, TvSystemUiVisibilityController.OnVolumeChangeListener,
		TvSystemUiVisibilityController.OnBrightnessChangeListener, TvSystemUiVisibilityController.OnUnlockListener,
		AudioTrackChoiceList.AudioTrackChoiceListener, FragmentPlayerBandwidthChoiceList.BandwidthChoiceListener {
	/**
	 * Entries look like "seek 330000", "ui 4" or "volume -0.35"; tests clear the list between
	 * steps.
	 */
	public final List<String> calls = new ArrayList<String>();
	public int position;
	/**
	 * The time a seek takes to complete, counted on the main looper's clock, so it passes only
	 * when tests idle the looper.
	 */
	public int seekDelayMs = 500;
	/**
	 * Updated by onTvSystemUiVisibilityChange: true for any nonzero visibility.
	 */
	public boolean fullscreen;
	public FrameLayout main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = new FrameLayout(this);
		main.setId(R.id.fullscreen_main);
		setContentView(main);
	}

	// VOD controls: a player that takes seekDelayMs to complete a seek
	public int getCurrentBuffering() { return 0; }
	/**
	 * 600000 ms, the same duration the tests give VodControls.newInstance.
	 */
	public int getVodDuration() { return 600000; }
	public int getCurrentPosition() { return position; }
	public boolean isComplete() { return false; }
	public void onVodPlay() { calls.add("play"); }
	public void onVodPause() { calls.add("pause"); }

	/**
	 * position changes at once, so getCurrentPosition reports the target while the seek is still
	 * pending.
	 */
	public void onSeekTo(int to) {
		calls.add("seek " + to);
		position = to;
		// The Handler is created on the main thread and so posts to the main looper. The fragment
		// in fullscreen_main must be VodControls when it fires, or the cast throws.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				((VodControls) getSupportFragmentManager().findFragmentById(R.id.fullscreen_main)).onSeekComplete();
			}
		}, seekDelayMs);
	}

	// System UI and gestures
	public void onTvSystemUiVisibilityChange(int visibility) {
		calls.add("ui " + visibility);
		fullscreen = visibility != 0;
	}
	public void showChannels() { calls.add("channels"); }
	public boolean isFullscreen() { return fullscreen; }
	public void onUnlock(boolean isStop) { calls.add("unlock " + isStop); }
	public boolean isLocked() { return false; }
	/**
	 * Returns the result of calls.add, which is always true for an ArrayList. Locale.US keeps the
	 * decimal point, so 0.7 is recorded as "0.70".
	 */
	public boolean onVolumeChange(float percent, boolean isNeedToShowUi) { return calls.add(String.format(java.util.Locale.US, "volume %.2f", percent)); }
	public boolean onBrightnessChange(float percent) { return calls.add(String.format(java.util.Locale.US, "brightness %.2f", percent)); }

	// Track choice
	public void onChooseAudioTrack(int audioTrackIndex) { calls.add("audio " + audioTrackIndex); }
	public void onChooseBandwidth(int bandwidthInBps) { calls.add("bandwidth " + bandwidthInBps); }
}
