/*
 * Plays a stream in a small floating window drawn over other apps, running as a foreground
 * service. A caller passes Parameters through setParameters (and optionally a close listener)
 * before openView, which dereferences them. openView adds the HUDView window and calls
 * createPlayer, which either creates its own player or takes over a shared one. Once the surface
 * exists, surfaceCreated prepares or resumes playback. Player callbacks then drive the spinner,
 * logo, subtitles and window height. closeView releases or detaches the player and hands the final
 * position to the listener. A screen-off broadcast, a ringing call, the close button or a double
 * tap end the window.
 */
package com.talnemex.utils.hud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.app.Analytics;
import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.bugsnag.AppBugsnag;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.PlayerHeartbeatService;
import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.tv.player.SurfaceAdapter;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PermissionUtil;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.talnemex.widgets.AutoResizeTextView;
import com.talnemex.widgets.BaseImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class HudPlayerService extends HUDBase implements IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnTimedTextListener, PlayerHeartbeatService.PlayerInfoProvider {

	/**
	 * Notification id passed to startForeground; the channel id is used both to create the channel
	 * on API 26+ and to build the notification.
	 */
	private final static int NOTIFICATION_ID = 1;
	private final static String NOTIFICATION_CHANNEL = "hud";

	public static class Parameters {
		public Intent mReturnIntent = null; // intent for return to main activity
		public TalneMexMediaPlayer mPlayer = null; // Player object
		public String mStreamUri = null; // Stream uri to play
		public int mPlaybackPosition = 0; // Playback position, -1 if not known
		public int mVodDuration = 0; // duration for VOD or 0 for streams
		public String mSourceId = null; // VOD stream id
		public String mLogoUri = null; // Logo to display for audio-only playback
		public Bundle mStreamExtra = null; // extra params of stream

		/**
		 * Argument order differs from field order: the source id comes before the VOD duration,
		 * and the playback position after it.
		 */
		public Parameters(Intent returnIntent, TalneMexMediaPlayer player, String url, String sourceID, int vodDuration, int playbackPosition, String logoUri, Bundle streamExtra ) {
			mReturnIntent = returnIntent;
			mPlayer = player;
			mStreamUri = url;
			mVodDuration = vodDuration;
			mPlaybackPosition = playbackPosition;
			mSourceId = sourceID;
			mLogoUri = logoUri;
			mStreamExtra = streamExtra;
		}
	}

	/**
	 * Invoked from closeView once per open-to-close cycle, after releasePlayer has stored the
	 * final position (-1 unless VOD).
	 */
	public interface OnHUDListener {
		public void onCloseHUD(String sourceId, int playbackPosition, int vodDuration);
	}

	private OnHUDListener mHUDListener;
	/**
	 * Set in openView; closeView turns the elapsed time into seconds for the playback timing
	 * event.
	 */
	private long mOpenTime;
	/**
	 * The player the window drives: the same object as mParameters.mPlayer when shared, otherwise
	 * one owned by this service; null while closed.
	 */
	private TalneMexMediaPlayer mPlayer = null;
	private Parameters mParameters;
	/**
	 * Set on the first handled onInfo and never cleared in this class, so from then on buffering
	 * percentages stop touching the spinner and info events alone control it.
	 */
	private boolean mIgnoreBufferingUpdate = false;
	/**
	 * Null until updateBandwidth or a bandwidth info event fills it; the screen-off receiver and
	 * handleNewBandwidth treat null as unknown.
	 */
	private PlayerTrackInfo[] mTrackInfo = null;
	private SurfaceView mSurface;
	private Handler mHandler = null;
	/**
	 * Pushes the current window size to the player; onScale posts it with a delay so resizing
	 * applies once.
	 */
	private Runnable mScaleHandler = new Runnable() {
		@Override
		public void run() {
			if (mPlayer != null)
				mPlayer.setSurfaceSize(mLayoutParams.width, mLayoutParams.height);
		}
	};
	private TelephonyManager mTelephony;

	/**
	 * Example: a preferred bandwidth of 64000 matching an audio track keeps playing; matching a
	 * video track closes. No preference or no tracks closes, while a preference matching no track
	 * leaves playback running.
	 */
	public BroadcastReceiver mScreenOffHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// keep playing only if the selected bandwidth is an audio-only track
			int maxBandwidth = PreferenceUtil.getBandwidthValue();
			if(maxBandwidth <= 0 || mTrackInfo == null ){
				closeHud();
				return;
			}

			for (PlayerTrackInfo trackInfo : mTrackInfo) {
				if(trackInfo.getBitrate() == maxBandwidth){
					if(!trackInfo.isAudio()) {
						closeHud();
					}
					return;
				}
			}

		}
	};


	// ****************************************
	// Lifecycle
	// ****************************************

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// Without phone-state permission mTelephony stays null, so ringing calls are not observed
		// and the listener calls below are skipped.
		super.onCreate();
		mHandler = new Handler();

		if(PermissionUtil.hasPermission(this,Manifest.permission.READ_PHONE_STATE)) {
			mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}

		IntentFilter screenState = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Paired with the unregister in onDestroy.
		registerReceiver(mScreenOffHandler, screenState );
	}

	@Override
	public void onDestroy() {
		// Cleared first so nothing is told about a close once the service is going away.
		mHUDListener = null;
		unregisterReceiver(mScreenOffHandler);
		super.onDestroy();
	}

	@Override
	@SuppressLint("NewApi")
	public void openView() {
		super.openView();

	    // Denied overlay permission releases the shared player passed in and creates no window, so
	    // the view stays closed.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
		    // Just stop HUD if overlay setting is not allowed
		    releasePlayerInstance(mParameters.mPlayer);
	    } else {
		    // Registered on every open; closeView unregisters it with LISTEN_NONE.
		    if (mTelephony != null) {
			    mTelephony.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		    }

		    // The window is created and added once; later opens reuse it and only toggle
		    // visibility, which is what isOpened tests.
		    if (mHUDView == null) {
			    mHUDView = new HUDView(this);
			    mWindowMng.addView(mHUDView, mLayoutParams);
		    }

		    // Made visible before createPlayer because every player callback ignores events unless
		    // isOpened is true.
		    mHUDView.setVisibility(View.VISIBLE);

		    ((HUDView) mHUDView).hideProgress();
		    ((HUDView) mHUDView).hideLogo();
		    ((HUDView) mHUDView).updateSubtitle(null);
		    createPlayer();
		    mOpenTime = System.currentTimeMillis();
		    try {
			    // From API 26 the notification needs a channel, and always a small icon. Any failure
			    // to enter the foreground is ignored and playback continues.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
						    NOTIFICATION_CHANNEL, getString(R.string.hud_notification_channel), NotificationManager.IMPORTANCE_LOW));
			    }
			    startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
					    .setSmallIcon(R.drawable.ic_action_play).build());
		    } catch (Throwable t) {
		    }
	    }
	}

	/**
	 * Debounce: each call cancels the pending resize and reposts it 1000 ms later, so a burst of
	 * scale events results in one setSurfaceSize after the last.
	 */
	@Override
	protected void onScale() {
		mHandler.removeCallbacks(mScaleHandler);
		mHandler.postDelayed(mScaleHandler, 1000);
	}

	/**
	 * A shared player is told its surface is about to change, and its tracks and play state are
	 * read right away because it may already be playing. attachSurface starts playback now if the
	 * surface exists, otherwise surfaceCreated does it later.
	 */
	private void createPlayer() {
		// play video on surface
		if (mParameters.mPlayer == null) {
			mPlayer = ApplicationBase.getInstance().createMediaPlayer();
		} else {
			// Reuse the shared player instance
			mPlayer = mParameters.mPlayer;
			mPlayer.onSurfaceChangePrepare();
			updateBandwidth();
			((HUDView) mHUDView).updatePlayButton(isPlaying());
		}

		mPlayer.setLooping(false);
		mPlayer.setOnVideoSizeChangedListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnTimedTextListener(this);


		((HUDView) mHUDView).attachSurface();

		// The heartbeat is optional; a null result just means no events are forwarded.
		PlayerHeartbeatService heartbeat = ApplicationBase.getInstance().createHeartbeatService(this);
		if(heartbeat != null) {
			mPlayer.addMediaPlayerEventsListener(heartbeat);
		}
	}


	/**
	 * The position is read before the player is released or detached, as it would no longer be
	 * valid after. Live streams record -1.
	 */
	private void releasePlayer() {
		if (mPlayer != null) {
			try {
				mParameters.mPlaybackPosition = -1;
				if (isVod()) mParameters.mPlaybackPosition = getCurrentPosition();
			} catch (Throwable t) {
				// Do nothing
			}

			// Identity check: closeHud nulls mParameters.mPlayer first, so a shared player closed
			// through it is fully released here. A double tap leaves it set, so the shared player
			// survives with only its surface detached.
			if (mPlayer != mParameters.mPlayer) {
				// Close HUD's own player instance
				LogTv.d(this, "releasePlayerInstance: mPlayer");
				releasePlayerInstance(mPlayer);
			} else {
				// Close only player mediadapter if it is shared instance
				mPlayer.onSurfaceChangePrepare();
			}

			// Listeners are detached so a player that outlives the window cannot call back into a
			// closed window.
			mPlayer.setOnVideoSizeChangedListener(null);
			mPlayer.setOnPreparedListener(null);
			mPlayer.setOnCompletionListener(null);
			mPlayer.setOnBufferingUpdateListener(null);
			mPlayer.setOnErrorListener(null);
			mPlayer.setOnInfoListener(null);
			mPlayer.setOnTimedTextListener(null);
			mPlayer = null;
		}
	}

	/**
	 * Each step has its own try so a failing stop or reset still lets release run.
	 */
	public static void releasePlayerInstance(TalneMexMediaPlayer player) {
		if (player != null) {
			Log.d("HUD", "releasePlayer");
			try {
				if (player.isPlaying())
					player.stop();
			} catch (Throwable t) {
			}
			try {
				player.reset();
			} catch (Throwable t) {
			}
			try {
				player.release();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Returns -1 with no player or when the player throws.
	 */
	private int getCurrentPosition() {
		int ret = -1;
		if (mPlayer != null) {
			try {
				ret = mPlayer.getCurrentPosition();
			} catch (Throwable t) {
			}
		}
		return ret;
	}

	/**
	 * Three cases: -1 with no player, 0 with no parameters, otherwise the configured duration;
	 * showControls needs it above 0.
	 */
	private int getVodDuration() {
		return mPlayer == null ? -1 : (mParameters != null ? mParameters.mVodDuration : 0);
	}

	private boolean isVod() {
		return mParameters.mVodDuration > 0;
	}

	/**
	 * A player that is not prepared yet counts as playing, so during startup the pause icon shows
	 * and the back view is hidden.
	 */
	private boolean isPlaying(){
		return mPlayer != null && (!mPlayer.isPrepared() || mPlayer.isPlaying());
	}

	private void onVodPause() {
		if (mPlayer != null)
			mPlayer.pauseAsync();
	}

	private void onVodPlay() {
		if (mPlayer != null)
			mPlayer.resumeAsync();
	}

	// ****************************************
	// Public methods
	// ****************************************

	public void setListener(OnHUDListener hudListener) {
		mHUDListener = hudListener;
	}

	/**
	 * Must be called before openView, which reads these without a null check.
	 */
	public void setParameters(Parameters params) {
		mParameters = params;
	}

	public String getStreamUrl() {
		return mParameters == null ? null : mParameters.mStreamUri;
	}

	/**
	 * Does nothing when no player is attached. Clearing the shared reference turns the following
	 * release into a full stop of playback.
	 */
	public void closeHud() {
		Log.d("HUD", "closeHud");
		if (mPlayer != null) {
			// close player and release resources
			mParameters.mPlayer = null;
			closeView();
		}
	}


	@Override
	public void closeView() {
		closeView(true);
	}

	/**
	 * The isOpened guard makes a second call a no-op. Zeroing the surface size first detaches a
	 * playing video before release. onDoubleClick passes false and stops the foreground itself
	 * after starting the activity.
	 */
	private void closeView(boolean closeNotifications) {
		if (isOpened()) {
			LogTv.d("HUD", "closeView");
			if (mPlayer != null && mPlayer.isPlaying())
				mPlayer.setSurfaceSize(0, 0);
			releasePlayer();
			mHUDView.setVisibility(View.INVISIBLE);

			if (mHUDListener != null)
				mHUDListener.onCloseHUD(mParameters.mSourceId, mParameters.mPlaybackPosition, mParameters.mVodDuration);

			if (mTelephony != null) {
				mTelephony.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
			}

			// Example: opened 95,400 ms earlier gives 95 seconds, since integer division
			// truncates.
			long timeInSeconds = (System.currentTimeMillis() - mOpenTime)/1000;
			Analytics.sendTiming("Playback", timeInSeconds, "HUD", "");
			if (closeNotifications) {
				stopForegroundSafe();
			}
		}
	}

	private void stopForegroundSafe() {
		try {
			LogTv.d("HUD", "stopForeground");
			stopForeground(true);
		} catch (Throwable t) {
		}
	}

	public boolean isOpened() {
		return mHUDView != null && mHUDView.getVisibility() == View.VISIBLE;
	}

	public SurfaceView getSurfaceView() {
		return mSurface;
	}

	// ****************************************
	// Player events callback functions
	// ****************************************

	@Override
	public void onVideoSizeChanged(IMediaPlayer mediaPlayer, int width, int height) {
		// Keeps the width and derives the height from the video aspect. Example: width 480 with
		// 1920x1080 video gives 480*1080/1920 = 270. The size guard avoids division by zero, and
		// the layout is only updated when the height changes.
		if (mWindowMng != null && isOpened()) {
			if (width > 0 && height > 0) {
				if (mLayoutParams.height != mLayoutParams.width * height / width) {
					mLayoutParams.height = mLayoutParams.width * height / width;
					mWindowMng.updateViewLayout(mHUDView, mLayoutParams);
					((HUDView) mHUDView).hideProgress();
				}
			}
		}
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		// Prepared media is started here, then tracks are read and the surface size is pushed a
		// second later.
		if (mWindowMng != null && isOpened()) {
			((HUDView) mHUDView).hideProgress();

			mPlayer.resumeAsync();
			updateBandwidth();
			onScale();
		}
	}

	/**
	 * Needs a non-null mPlayer. Subtitles are shown only while the playing audio track's language
	 * is "eng", and each playing video track's bitrate decides between logo and video.
	 */
	public void updateBandwidth() {
		mTrackInfo = mPlayer.getTracks();

		if (mTrackInfo != null){

			for (PlayerTrackInfo trackInfo : mTrackInfo) {
				if (trackInfo.isAudioTrack() && trackInfo.isPlayback()) {
					((HUDView)mHUDView).enableSubtitles("eng".equals(trackInfo.getLanguage()));
				}
				if (trackInfo.isVideoTrack() && trackInfo.isPlayback()) {
					handleNewBandwidth(trackInfo.getBitrate());
				}
			}
		}

	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		// Returns true only when the window is open, whatever the event code.
		boolean ret = false;
		if (mWindowMng != null && isOpened()) {
			mIgnoreBufferingUpdate = true;
			switch (what) {
				case TalneMexMediaPlayer.MEDIA_INFO_BUFFERING:
					// progress is shown for non-negative extra and hidden otherwise
					if (extra >= 0) {
						((HUDView) mHUDView).showProgress();
					} else {
						((HUDView) mHUDView).hideProgress();
					}
					break;
				case TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_START:
					((HUDView) mHUDView).showProgress();
					break;
				case TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_END:
					((HUDView) mHUDView).hideProgress();
					break;
				case TalneMexMediaPlayer.MEDIA_INFO_BANDWIDTH_PLAYBACK: // selected bandwidth update
					// Tracks may only become known during playback, so the first bandwidth event
					// fills them before matching.
					if (mp != null && mTrackInfo == null) {
						// track info may become available only during playback
						mTrackInfo = mPlayer.getTracks();
					}
					handleNewBandwidth(extra);
					break;
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * updateSubtitle turns null text into an empty string.
	 */
	@Override
	public void onTimedText(IMediaPlayer mp, String text) {
		((HUDView)mHUDView).updateSubtitle(text);
	}

	/**
	 * The first track whose bitrate equals the value decides: audio shows the logo, anything else
	 * hides it. No match or unknown tracks leave the view unchanged.
	 */
	public void handleNewBandwidth(int bandwidthValue) {

		if(mTrackInfo == null) return;

		for (PlayerTrackInfo trackInfo : mTrackInfo) {
			if(trackInfo.getBitrate() == bandwidthValue){
				if(trackInfo.isAudio()){
					((HUDView) mHUDView).showLogo();
				}else{
					((HUDView) mHUDView).hideLogo();
				}

				break;
			}
		}
	}

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		// Example: 100 percent hides the spinner, 40 shows it.
		if (mWindowMng != null && isOpened() && !mIgnoreBufferingUpdate) {
			if (percent >= 100)
				((HUDView) mHUDView).hideProgress();
			else
				((HUDView) mHUDView).showProgress();
		}
	}

	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		return false;
	}

	private final PhoneStateListener mPhoneCallListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				// Only ringing closes the window; answered or idle states are ignored.
				case TelephonyManager.CALL_STATE_RINGING:
					closeHud();
					break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};


	/**
	 * The floating window's content: video surface, dimming back view, logo, spinner and subtitle,
	 * with controls added and removed as touches toggle them.
	 */
	private class HUDView extends HUDBase.HUDViewBase implements SurfaceHolder.Callback {

		/**
		 * Both periods are milliseconds for the shared service handler.
		 */
		private static final int CONTROLS_HIDE_PERIOD = 4000;
		private static final int PROGRESS_UPDATE_PERIOD = 400;
		private BackView mBackView;
		private ProgressBar mWait;
		private ImageView mImageView;
		private ImageButton mBtnClose;
		private ImageButton mBtnBack;
		private ImageButton mBtnPause;
		private ProgressBar mProgressBar;
		private AutoResizeTextView mSubtitle;
		/**
		 * Time of the last touch release, used to detect a second release within 500 ms.
		 */
		private long mClickTime = 0;
		private boolean mControlsIsVisible = false;
		private SurfaceAdapter mSurfaceAdapter = null;
		private boolean mSurfaceCteated = false;
		/**
		 * Picasso holds its targets weakly, so the logo target is kept here until it loads.
		 */
		private Target mLogoTarget;

		private Runnable mHideCotrols = new Runnable() {
			@Override
			public void run() {
				showControls(false);
			}
		};
		/**
		 * Reschedules itself every 400 ms while VOD controls are shown; hiding the controls or
		 * detaching the view cancels it.
		 */
		private Runnable mProgressUpdater = new Runnable() {
			@Override
			public void run() {
				if (isVod() && mProgressBar != null) {
					mProgressBar.setProgress(getCurrentPosition());
					mHandler.postDelayed(mProgressUpdater, PROGRESS_UPDATE_PERIOD);
				}
			}
		};

		@SuppressLint("NewApi")
		public HUDView(Context context) {
			// Children are added in drawing order: surface at the bottom, then back view, logo,
			// spinner and subtitle. Controls are added later by showControls and so land on top.
			super(context);

			mSurface = new SurfaceView(context);
			mSurfaceAdapter = new SurfaceAdapter(mSurface, this);

			TypedArray attrs = context.obtainStyledAttributes(new int[] { 
				R.attr.selectableItemBackgroundBorderless });
			// Falls back to 0, meaning no ripple background, when the theme lacks the attribute.
			int bg = attrs.getResourceId(0, 0);
			attrs.recycle();

			mBackView = new BackView(context, Color.BLACK);

			mBtnClose = new ImageButton(context);
			mBtnClose.setVisibility(INVISIBLE);
			mBtnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeHud();
				}
			});
			mBtnClose.setBackgroundResource(bg);
			mBtnClose.setImageResource(R.drawable.ic_action_cancel);

			mBtnBack = new ImageButton(context);
			mBtnBack.setVisibility(INVISIBLE);
			mBtnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDoubleClick();
				}
			});
			mBtnBack.setBackgroundResource(bg);
			mBtnBack.setImageResource(R.drawable.ic_full_screen);

			mBtnPause = new ImageButton(context);
			mBtnPause.setVisibility(INVISIBLE);
			mBtnPause.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isVod()) {
						if (isPlaying()) {
							onVodPause();
							showControls(true);
							mHandler.removeCallbacks(mHideCotrols);
							mBtnPause.setImageResource(R.drawable.ic_action_play);
						} else {
							onVodPlay();
							showControls(false);
							mBtnPause.setImageResource(R.drawable.ic_action_pause);
						}
					}
				}
			});
			mBtnPause.setScaleType(ImageView.ScaleType.CENTER);
			mBtnPause.setBackgroundResource(bg);
			mBtnPause.setImageResource(R.drawable.ic_action_pause);

			mWait = new ProgressBar(context);
			mWait.setIndeterminate(true);

			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

			mImageView = new ImageView(context);
			mImageView.setVisibility(INVISIBLE);
			try{
				Util.setAlpha(mBackView, 0.5f);
				Util.setAlpha(mImageView, 0.8f);
			}catch (Throwable t){}

			mSubtitle = new AutoResizeTextView(context);
			mSubtitle.setGravity(Gravity.CENTER);
			mSubtitle.setTextSize(100);

			addView(mSurface);
			addView(mBackView);
			addView(mImageView);
			addView(mWait);
			addView(mSubtitle);
		}

		// Set subviews sizes and positions
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);

			// Sizes scale as mDensity/100 units: close and back buttons are 48-unit squares in the
			// top corners.
			int pad = mDensity * 48 / 100;
			mBtnClose.layout(getWidth() - pad, 0,
					getWidth(), pad);
			mBtnBack.layout(0, 0, pad, pad);

			pad = mDensity * 80 / 100;
			// When the window is too narrow for an 80-unit centred button, a 48-unit one goes
			// below the top row. Example: mDensity 200 and width 250 gives (250-160)/2 = 45 < 96,
			// so the button spans x 77..173, y 96..192.
			if ((getWidth() - pad)/2 < (mDensity * 48 / 100)) {
				mBtnPause.layout((getWidth() - mDensity * 48 / 100)/2,  mDensity * 48 / 100,
						(getWidth() - mDensity * 48 / 100)/2 + mDensity * 48 / 100,
						mDensity * 48 / 100 + mDensity * 48 / 100);
			}
			else {
				mBtnPause.layout((getWidth() - pad)/2, (getHeight() - pad)/2,
						(getWidth() - pad)/2 + pad, (getHeight() - pad)/2 + pad);
			}

			// set surface
			mBackView.layout(0, 0, getWidth(), getHeight());
			mSurface.layout(0, 0, getWidth(), getHeight());
			
			pad = mDensity * 64 / 100;
			int left = (getWidth() - pad) / 2;
			int top = (getHeight() - pad) / 2;
			// A window shorter than the 64-unit spinner shrinks it to the window height. Example:
			// height 100 and pad 128 give top -14, so pad becomes 100 and top 0.
			if( top < 0 ) {
				pad = getHeight();
				left = (getWidth() - pad) / 2;
				top = (getHeight() - pad) / 2;
			}

			mWait.layout(left, top, left + pad, top + pad);

			// Progress bar is a 6-unit strip inset 3 units from the bottom and sides.
			pad = mDensity * 6 / 100;
			int hpad = mDensity * 3 / 100;
			mProgressBar.layout(hpad, getHeight() - pad - hpad,
					getWidth() - hpad, getHeight() - hpad);

			int x = hpad;
			int y = pad + hpad * 2;
			// The subtitle sits above the progress bar, with a height proportional to window
			// height times mDensity over 1500.
			int height = getHeight() * mDensity / 1500;
			mSubtitle.layout(x, getHeight() - height - y, getWidth() - x * 2, getHeight() - y);

			pad = mDensity * 5 / 100;
			mImageView.layout(pad, pad, getWidth() - pad, getHeight() - pad);
		}

		// Handle user's touches
		@SuppressLint({ "InlinedApi", "ClickableViewAccessibility" })
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			boolean ret = true;
			final boolean handled = super.onTouchEvent(event);

			// Gestures with more than two pointers return the base class result; otherwise the
			// touch is consumed.
			if (event.getPointerCount() >2) {
				ret = handled;
			} else {
				// The pointer index is used only in the log line.
				int action = event.getAction() &MotionEvent.ACTION_MASK;
				int pointerIndex = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					pointerIndex =(event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				}

				switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
					long now = System.currentTimeMillis();
					Log.w("HUD", "onTouchEvent ACTION_UP x:" + (int) event.getX() + " y: " + (int) event.getY()  + " pointerIndex:" + pointerIndex + " count:" + event.getPointerCount() + " time " + (now-mClickTime));
					// only react when no move/scale action is in progress
					if (mAction == ACTION_NONE) {
						// Each release toggles the controls and restarts the 4000 ms auto-hide.
						showControls(!mControlsIsVisible);
						mHandler.removeCallbacks(mHideCotrols);
						mHandler.postDelayed(mHideCotrols, CONTROLS_HIDE_PERIOD);
						// Two releases within 500 ms count as a double tap, which opens the return
						// activity.
						if(now - mClickTime < 500){
							onDoubleClick();
						}

						mClickTime = now;
					}
					break;
				default:
					break;
				}
			}
			return ret;
		}

		/**
		 * Closes without ending the foreground state, starts the return activity as a new task
		 * because the context is a service, then ends the foreground. The shared player reference
		 * is kept, so releasePlayer only detaches its surface.
		 */
		private void onDoubleClick() {
			closeView(false);
			if (mParameters.mReturnIntent != null) {
				try {
					mParameters.mReturnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ApplicationBase.getInstance().startActivity(mParameters.mReturnIntent);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			stopForegroundSafe();
		}

		private void showControls(boolean on) {
			// Guards on mControlsIsVisible so repeated calls with the same value only relayout.
			// While paused the back view stays, dimming the frozen frame.
			if (!on && mControlsIsVisible) {
				mControlsIsVisible = false;
				mBtnClose.setVisibility(INVISIBLE);
				mBtnBack.setVisibility(INVISIBLE);
				if(HudPlayerService.this.isPlaying()) {
					mBackView.setInvisible(true);
					mBackView.setVisibility(INVISIBLE);
				}
				if (mBtnPause.getVisibility() == VISIBLE) {
					mProgressBar.setVisibility(INVISIBLE);
					removeView(mProgressBar);
					mHandler.removeCallbacks(mProgressUpdater);
					mBtnPause.setVisibility(INVISIBLE);
					removeView(mBtnPause);
				}
				removeView(mBtnClose);
				removeView(mBtnBack);
			} else if (on && !mControlsIsVisible) {
				mControlsIsVisible = true;
				mBtnClose.setVisibility(VISIBLE);
				mBtnBack.setVisibility(VISIBLE);
				// VOD controls appear only when the spinner is hidden and a positive duration is
				// known, so live streams get only close and back.
				if (mWait.getVisibility() == INVISIBLE && isVod() && getVodDuration() > 0) {
					mBackView.setInvisible(false);
					mBackView.setVisibility(VISIBLE);
					mProgressBar.setVisibility(VISIBLE);
					addView(mProgressBar);
					mProgressBar.setMax(getVodDuration());
					mProgressBar.setProgress(getCurrentPosition());
					mHandler.postDelayed(mProgressUpdater, PROGRESS_UPDATE_PERIOD);
					mBtnPause.setVisibility(VISIBLE);
					addView(mBtnPause);
				}
				addView(mBtnClose);
				addView(mBtnBack);
			}
			requestLayout();
			invalidate();
		}

		public void showProgress() {
			mBackView.setInvisible(false);
			mWait.setVisibility(VISIBLE);
			requestLayout();
			invalidate();
		}

		public void hideProgress() {
			// The back view is kept while paused or not started, so only a playing stream uncovers
			// the video.
			if(HudPlayerService.this.isPlaying()){
				mBackView.setInvisible(true);
			}
			mWait.setVisibility(INVISIBLE);
			requestLayout();
			invalidate();
		}

		public void updatePlayButton(boolean isPlaying) {
			// A paused VOD pins the controls open by cancelling the auto-hide, so resume stays
			// reachable.
			if (isVod()) {
				if (isPlaying) {
					mBtnPause.setImageResource(R.drawable.ic_action_pause);
				} else {
					showControls(true);
					mHandler.removeCallbacks(mHideCotrols);
					mBtnPause.setImageResource(R.drawable.ic_action_play);
				}
			}
		}


		/**
		 * The view is shown at once with whatever bitmap it holds, and the loaded logo replaces it
		 * later. A failed or missing load leaves only the dimmed back view.
		 */
		public void showLogo() {
			try {

				if(mParameters != null && !TextUtils.isEmpty(mParameters.mLogoUri)){
					BaseImageView.getPicasso(getContext())
							.load(mParameters.mLogoUri)
							.into(mLogoTarget = new Target(){

								@Override
								public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
									mImageView.setImageBitmap(bitmap);
									mImageView.requestLayout();
									HUDView.this.requestLayout();
								}

								@Override
								public void onBitmapFailed(Exception e, Drawable drawable) {

								}

								@Override
								public void onPrepareLoad(Drawable drawable) {

								}
							});
				}

				mBackView.setInvisible(false);
				mImageView.setVisibility(VISIBLE);
				mBackView.requestLayout();
				mImageView.requestLayout();
				addView(mImageView);
				requestLayout();
				invalidate();
			}catch (Throwable t){
				AppBugsnag.bugsnagNotify(t,null);
			}
		}

		public void hideLogo() {
			try {
				// Clearing the bitmap keeps an old logo from flashing when the view is shown
				// again.
				mImageView.setImageBitmap(null);
				if (HudPlayerService.this.isPlaying()) {
					mBackView.setInvisible(true);
				}
				mImageView.setVisibility(INVISIBLE);
				mBackView.requestLayout();
				mImageView.requestLayout();
				removeView(mImageView);
				requestLayout();
				invalidate();
			}catch (Throwable t){
				AppBugsnag.bugsnagNotify(t,null);
			}
		}

		/**
		 * Exceptions are swallowed so repeated removes, or re-adding a child already attached such
		 * as the logo on a second showLogo, cannot crash the window.
		 */
		@Override
		public void removeView(View view) {
			try {
				super.removeView(view);
			} catch (Throwable t) {
			}
		}

		@Override
		public void addView(View view) {
			try {
				super.addView(view);
			} catch (Throwable t) {
			}
		}

		protected void enableSubtitles(boolean enable) {
			mSubtitle.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		}

		protected void updateSubtitle(String text) {
			mSubtitle.setText(text == null ? "" : text, TextView.BufferType.NORMAL);
		}

		@Override
		protected void onDetachedFromWindow() {
			// Clears every pending runnable on the shared handler, including the service's delayed
			// resize.
			mHandler.removeCallbacksAndMessages(null);
			super.onDetachedFromWindow();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The flag lets attachSurface start playback on a reopen when the surface already
			// exists.
			mSurfaceCteated = true;
			if (mPlayer != null) {
				try {
					// Attach the surface to the player
					mSurfaceAdapter.setToPlayer(mPlayer);

					// An owned player is given the stream at the saved position and prepared
					// asynchronously, and onPrepared starts it. A shared player just switches to
					// the new surface.
					if (mPlayer != mParameters.mPlayer) {
						mPlayer.setDataSourceAndSelect(mParameters.mStreamUri, mParameters.mPlaybackPosition, PreferenceUtil.getAudioTrackDefaultLanguage(), mParameters.mSourceId);
						mPlayer.prepareAsync();

						mPlayer.selectBandwidth(PreferenceUtil.getBandwidthValue(), PreferenceUtil.getBandwidthLimit());

					} else {
						mPlayer.onSurfaceChanged();
						updateBandwidth();
						onScale();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceCteated = false;
		}

		/**
		 * Needed on reopen: an existing surface fires no new create callback, so it is replayed by
		 * hand.
		 */
		public void attachSurface() {
			if (mSurfaceCteated) {
				surfaceCreated(mSurface.getHolder());
			}
		}
	}

	// ****************************************
	// PlayerInfoProvider interface implementation
	// ****************************************
	@Override
	public Bundle getPlayerStatArgs() {
		// Feeds the heartbeat the caller's stream extras, or null before parameters are set.
		return mParameters != null ? mParameters.mStreamExtra : null;
	}

	@Override
	public int getTimestamp() {
		// -1 when no player is attached.
		return getCurrentPosition();
	}

	@Override
	public int getDuration() {
		// -1 with no player, so the heartbeat sees no duration after close.
		return getVodDuration();
	}
}
