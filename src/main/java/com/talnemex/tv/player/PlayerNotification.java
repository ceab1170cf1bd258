/*
 * Drives two overlay views on the player: an audio view with a logo, title and reason, and a
 * buffering view with a progress bar and message. They are shown in turn: show with strings
 * reveals the audio view and hides the buffering view, and showBuffering does the reverse.
 * show(int) does nothing until setPlayer has supplied a player. setSelectedBandwidth uses the
 * track list to decide whether the selected bitrate is audio-only, then shows or hides the audio
 * view. A pre-draw listener sets the buffering view's bottom padding to the parent's bottom panel
 * height.
 */
package com.talnemex.tv.player;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.SimpleUrlImage;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.widgets.BaseImageView;

public class PlayerNotification {
	/**
	 * Either view may be null; the public entry points check before touching them.
	 */
	private View mAudioView, mBufferingView;
	private TextView mBuffering;
	private String mLogoUrl;
	private BaseImageView mLogo;
	private TextView mMode;
	private TextView mModeReason;
	private ProgressBar mBufferingProgressBar;
	/**
	 * Keeps the buffering progress across updates so the bar never moves backward; hide resets it
	 * to 0.
	 */
	private int mLastBufferingProgrss;
	private BufferingOnPreDrawListener mBufferingOnPreDrawListener;
	private int mSelectedStreamBandwidth;
	private PlayerTrackInfo[] mTrackInfo;
	private int mStreamBandwidth;
	private TalneMexMediaPlayer mPlayer;

	public PlayerNotification(View audioView, View bufferingView) {
		mAudioView = audioView;
		mBufferingView = bufferingView;
		if (mAudioView != null) {
			mLogo = (BaseImageView) mAudioView.findViewById(R.id.logo);
			mMode = (TextView) mAudioView.findViewById(R.id.mode);
			mModeReason = (TextView) mAudioView.findViewById(R.id.mode_reason);
		}
		if (mBufferingView != null) {
			mBufferingProgressBar = (ProgressBar) mBufferingView.findViewById(R.id.buffering_progress);
			mBuffering = (TextView) mBufferingView.findViewById(R.id.buffering);
		}
	}

	public void show(String logoUrl, String title, String reason) {
		if (mAudioView != null && mBufferingView != null) {
			// Reloads the logo only when the URL changes; an empty URL clears the image.
			if (mLogo != null && !TextUtils.equals(logoUrl, mLogoUrl)) {
				mLogoUrl = logoUrl;
				mLogo.setImageEntity(TextUtils.isEmpty(logoUrl) ? null : new SimpleUrlImage(logoUrl));
				mLogo.requestLayout();
			}
			if (mMode != null) {
				mMode.setText(title);
			}
			if (mModeReason != null) {
				mModeReason.setText(reason);
			}
			mAudioView.setVisibility(View.VISIBLE);
			mBufferingView.setVisibility(View.INVISIBLE);
		}
	}

	public void show(final int bandwidth) {
		if (mAudioView != null && mBufferingView != null && mPlayer != null) {
			// Captures the position now and compares it with the position when the posted task
			// runs; buffering is shown only if playback has not advanced, so 5000 then 5000 shows
			// it, and 5000 then 5040 does not.
			final int position = mPlayer.getCurrentPosition();
			mAudioView.post(new Runnable() {
				@Override
				public void run() {
					if (mPlayer != null) {
						int newPosition = mPlayer.getCurrentPosition();
						if (position == newPosition) {
							showBuffering(bandwidth);
						}
					}
				}
			});
		}
	}

	public void hide() {
		mLastBufferingProgrss = 0;
		if (mAudioView != null && mAudioView.getVisibility() == View.VISIBLE) {
			mAudioView.setVisibility(View.INVISIBLE);
		}
		// Removes the listener and hides the buffering view only when that view is currently
		// visible.
		detachPredrawListener();
	}

	private void attachPredrawListener() {
		// Removes the listener before adding it again so it is never registered twice; it removes
		// itself after one pre-draw, so each buffering update measures the padding again.
		if (mBufferingOnPreDrawListener != null) {
			mBufferingView.getViewTreeObserver().removeOnPreDrawListener(mBufferingOnPreDrawListener);
		} else {
			mBufferingOnPreDrawListener = new BufferingOnPreDrawListener(mBufferingView);
		}
		mBufferingView.getViewTreeObserver().addOnPreDrawListener(mBufferingOnPreDrawListener);
	}

	private void detachPredrawListener() {
		if (mBufferingView != null && mBufferingView.getVisibility() == View.VISIBLE) {
			if (mBufferingOnPreDrawListener != null) {
				mBufferingView.getViewTreeObserver().removeOnPreDrawListener(mBufferingOnPreDrawListener);
				mBufferingOnPreDrawListener = null;
			}
			mBufferingView.setVisibility(View.INVISIBLE);
		}
	}

	public void setSelectedBandwidth(int bandwidth, String logoUrl) {
		mSelectedStreamBandwidth = bandwidth;
		if (!showAudioOnlyIfNeeded(logoUrl)) {
			hide();
		}
	}

	public void setQOS(PlayerQOS qos) {
		mStreamBandwidth = qos.mStreamBandwidth;
	}

	public void setPlayer(TalneMexMediaPlayer player, PlayerTrackInfo[] tracks) {
		mTrackInfo = tracks;
		mPlayer = player;
	}

	private boolean showAudioOnlyIfNeeded(String logoUrl) {
		boolean shown = false;
		// Finds the first video track whose bitrate equals the selected bandwidth and stops there.
		// If that track is 0x0 with a nonzero bitrate, the audio-only notice is shown, so a 0x0
		// track at 64000 matches a selection of 64000. A zero selection or no tracks returns
		// false, and the caller hides the view.
		if (mTrackInfo != null && mSelectedStreamBandwidth > 0) {
			for (PlayerTrackInfo info : mTrackInfo) {
				if (info.getBitrate() == mSelectedStreamBandwidth && info.isVideoTrack()) {
					if (info.isAudio()) {
						show(logoUrl, getTitleAudioOnly(), getReasonAudioOnly());
						shown = true;
					}
					break;
				}
			}
		}
		return shown;
	}

	private void showBuffering(int bandwidth) {
		attachPredrawListener();
		if (mBufferingProgressBar != null) {
			int progress = 0;
			// If either bandwidth is zero, the bar is left unchanged and only the text and
			// visibility are updated.
			if (bandwidth > 0 && mSelectedStreamBandwidth > 0) {
				// Percentage of the selected bandwidth, computed in long to avoid overflow: 512000
				// of 2048000 gives 25. A value not above the last one advances the bar by 1
				// instead, so 25 then 20 shows 26, capped at 100.
				progress = (int) ((bandwidth * 100L) / mSelectedStreamBandwidth);
				if (progress > mLastBufferingProgrss) {
					mLastBufferingProgrss = progress;
				} else {
					mLastBufferingProgrss++;
				}
				mLastBufferingProgrss = Math.min(mLastBufferingProgrss, 100);
				mBufferingProgressBar.setProgress(mLastBufferingProgrss);
				mBufferingProgressBar.setEnabled(true);
			}
		}
		if (mBuffering != null) {
			mBuffering.setText(getReasonBuffering(bandwidth));
		}
		mBufferingView.setVisibility(View.VISIBLE);
		mAudioView.setVisibility(View.INVISIBLE);
	}

	private String getTitleAudioOnly() {
		return ApplicationBase.getInstance().getString(R.string.stream_audio_only);
	}

	private String getReasonAudioOnly() {
		// The reason text appears only when the bandwidth preference is 0; otherwise it is empty.
		return PreferenceUtil.getBandwidthValue() == 0 ? ApplicationBase.getInstance()
				.getString(R.string.stream_audio_only_reason) : "";
	}

	private String getReasonBuffering(int bandwidth) {
		// Integer division by 1024 for the label, so 2048000 shows as 2000 kbps; a zero bandwidth
		// omits the figure.
		String reason = ApplicationBase.getInstance().getString(R.string.low_connection)
				+ (bandwidth > 0 ? (" (" + bandwidth / 1024 + " kbps)") : "");

		// A positive bandwidth preference adds the recommendation to switch to auto.
		if (PreferenceUtil.getBandwidthValue() > 0) {
			reason += ", ";
			reason += ApplicationBase.getInstance().getString(R.string.recommend_switch_to_auto);
		}
		return reason;
	}

	private static class BufferingOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

		private final View view;

		private BufferingOnPreDrawListener(View view) {
			this.view = view;
		}

		@Override
		public boolean onPreDraw() {
			ViewGroup parent = (ViewGroup) view.getParent();
			ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
			// Unregisters itself so the padding is computed once per attach.
			viewTreeObserver.removeOnPreDrawListener(this);
			if (parent != null) {
				View bottomPanel = parent.findViewById(R.id.bottom_panel);
				// Without a bottom panel in the parent, the bottom padding becomes 0.
				int bottomPanelHeight = bottomPanel != null ? bottomPanel.getHeight() : 0;
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
						bottomPanelHeight);
			}
			// Returning false skips this draw pass, so the next frame draws with the new padding.
			return false;
		}
	}
}
