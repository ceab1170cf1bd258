/*
 * Plays one stream URL in a test activity. onCreate sizes the frame, creates the player and binds
 * the surface view to this activity. When the surface reports creation, surfaceCreated calls
 * startPlayback, which attaches the surface to the player and opens the URL asynchronously.
 * onPrepared then starts playback and records the duration, while onError either releases the
 * player for the DRM codes or rebuilds it for I/O and server-died errors, resuming at the position
 * the error reports. The player, the URL in mLastUrl and the resume position are shared by all
 * these paths. releasePlayer clears the URL, so any caller that replays must save it first and
 * restore it with setDataSource.
 */
package com.talnemex.libtvmediaplayer.verification.player;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.libtvmediaplayer.R;
import com.talnemex.libtvmediaplayer.TalneMexMediaPlayerNative;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.PlayerBandwidthCollector;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.tv.player.SurfaceAdapter;
import com.talnemex.tv.player.SurfaceAdapterAbstract;
import com.talnemex.utils.LogTv;

/**
 * Test-player activity: owns one TalneMexMediaPlayer and the surface it draws on, and drives them
 * from the surface callbacks and the player's listener callbacks.
 */
public class ActivityPlayerBase extends BaseSupportActivity implements SurfaceHolder.Callback, IMediaPlayer.OnBufferingUpdateListener,
		IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnSeekCompleteListener,
		IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener {
	private static final String TAG = "ActivityPlayerBase";
	private SurfaceAdapterAbstract mSurface;
	private TalneMexMediaPlayer mMediaPlayer = null;
	private PlayerBandwidthCollector mBandwidthCollector = null;
	private FrameLayout mSurfaceFrame = null;
	/**
	 * Set when an error has killed the player; startPlayback then calls initPlayer, which clears
	 * it again.
	 */
	private boolean mIsDied = false;
	/**
	 * mPlaybackPosition is passed to setDataSourceAndSelect as the start position and stays -1
	 * until an I/O or server-died error stores its extra value. mDuration is 0 until onPrepared or
	 * a video-size change reads it from the player.
	 */
	private int mPlaybackPosition = -1, mDuration = 0;
	/**
	 * URL to play next: empty until an ACTION_VIEW intent or setDataSource sets it, and null after
	 * releasePlayer.
	 */
	private String mLastUrl = "";

    public SurfaceAdapterAbstract getSurface() { return mSurface; }

    public void log(String msg) {
        Log.i(TAG,  msg);
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_player_testing);
		// getContainerId can be overridden, so a subclass may point this lookup at another frame;
		// without a frame nothing below runs, and no player or surface is created.
		mSurfaceFrame = findViewById(getContainerId());
		if (mSurfaceFrame == null) {
			LogTv.w(TAG, "Empty surface!");
		} else {
			/* Handle intent if VIEW wants to start us */
			Intent intent = getIntent();
			// An ACTION_VIEW launch supplies the URL, which plays once the surface exists.
			if (intent != null && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
				Uri data = intent.getData();
				if (data != null) {
					mLastUrl = data.toString();
				}
			}

			PlayerUtils.setPlayerInfo(PlayerUtils.PLAYER_INFO_ENABLE_HIDE);

			dumpDeviceInfo();
			initPlayer();

			/* resize surface */
			ViewGroup.LayoutParams lp = mSurfaceFrame.getLayoutParams();
			// Landscape gives the frame the full display height and portrait half of it, e.g. 960
			// px on a 1920 px tall display; any other orientation keeps the layout's height.
			int orient = getResources().getConfiguration().orientation;
			if (orient == Configuration.ORIENTATION_LANDSCAPE) {
				lp.height =	getWindowManager().getDefaultDisplay().getHeight();
			} else if (orient == Configuration.ORIENTATION_PORTRAIT) {
				lp.height =	getWindowManager().getDefaultDisplay().getHeight() / 2;
			}
			
			mSurfaceFrame.setLayoutParams(lp);
			/* Create player view and add it to layout */
			if (mSurface == null) {
				mSurface = SurfaceAdapter.init(findViewById(R.id.ActivityPlayerSurfaceView), this);
			}
		}
	}

	@Override
	protected void addUiFragments(FragmentManager fragmentManager) {
	}

	@Override
	protected void addNoUiFragments(FragmentManager fragmentManager) {
	}

	/**
	 * Restarts the player on url: it stops the player if playing, resets it, sets the source at
	 * mPlaybackPosition and begins asynchronous preparation, and onPrepared completes the start.
	 * Returns false when there is no player or the URL is empty, and on any throwable, in which
	 * case the player has already been released.
	 */
	private Boolean startStream(String url) {
		Boolean started = false;

		mLastUrl = url;
		Log.v(TAG, "startStream url:" + url + " player: " + mMediaPlayer);
		if (mMediaPlayer != null && !TextUtils.isEmpty(mLastUrl)) {
			try {
				// stop and reset throw IllegalStateException in player states that don't allow
				// them; swallowing it lets a player in any state be reused.
				if (mMediaPlayer.isPlaying()) {
					try {
						mMediaPlayer.stop();
					} catch (IllegalStateException e) {
					}
				}
				try {
					mMediaPlayer.reset();
				} catch (IllegalStateException e) {
				}
				if (url != null) {
					mLastUrl = url;
					mMediaPlayer.setDataSourceAndSelect(url, mPlaybackPosition, null, null);
				}

                mMediaPlayer.prepareAsync();

                started = true;
            } catch (Throwable e)  {
                LogTv.e(this, e);
				releasePlayer(true);
				started = false;
			}
		}


		return started;
	}


	public int getCurrentPosition() {
		// -1 signals that no player exists.
		return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : -1;
	}

	public int getDuration() {
		// Cached value, so it stays readable after the player is released.
		return mDuration;
	}

	public void setDataSource(String uri) {
		mLastUrl = uri;
	}

	/**
	 * Needs a non-empty mLastUrl. Rebuilds the player if an error marked it dead or it was
	 * released, binds the surface to it and opens the stream; exceptions are logged, not rethrown.
	 */
	protected void startPlayback() {
		Log.i(TAG, "startPlayback on " + mLastUrl);

		if (!TextUtils.isEmpty(mLastUrl))  {
			try {
				if (mIsDied || mMediaPlayer == null) {
					initPlayer();
				}

				if (mSurface != null) {
					mSurface.setToPlayer(mMediaPlayer);
				}

				startStream(mLastUrl);
			} catch (Throwable e) {
				LogTv.e(this, e);
			}
		}
	}

	protected int getContainerId() {
		return R.id.ActivityPlayerFrame;
	}

	/**
	 * Each teardown step is guarded on its own so one failing step doesn't skip the next. With
	 * bFinal false the surface is recreated for a new player, and with true it is not. mLastUrl is
	 * cleared in both cases, even when no player existed.
	 */
	public void releasePlayer(boolean bFinal) {
		Log.i(TAG, "releasePlayer start");

		if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            } catch (Throwable e)  {
            }

            try {
                mMediaPlayer.reset();
            } catch (Throwable e) {
            }

            try {
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Throwable e) {
            }

            if (!bFinal) mSurface.recreateSurface(this);
        }

		mLastUrl = null;

		Log.i(TAG, "releasePlayer end");
	}

	@TargetApi(9)
	private void dumpDeviceInfo() {
		log("\n***************** DEVICE INFO ************\n\n");
		log("===================================");
		log("===================================");
		log("MANUFACTURER: " + Build.MANUFACTURER);
		log("MODEL: " + Build.MODEL);
		log("BOARD: " + Build.BOARD);
		log("BOOTLOADER: " + Build.BOOTLOADER);
		log("BRAND: " + Build.BRAND);
		log("CPU_ABI: " + Build.CPU_ABI);
		log("CPU_ABI2: " + Build.CPU_ABI2);
		log("DEVICE: " + Build.DEVICE);
		log("DISPLAY: " + Build.DISPLAY);
		log("FINGERPRINT: " + Build.FINGERPRINT);
		log("HARDWARE: " + Build.HARDWARE);
		log("HOST: " + Build.HOST);
		log("ID: " + Build.ID);
		log("PRODUCT: " + Build.PRODUCT);
		log("RADIO: " + Build.RADIO);
		log("SERIAL: " + Build.SERIAL);
		log("TAGS: " + Build.TAGS);
		log("TIME: " + Build.TIME);
		log("TYPE: " + Build.TYPE);
		log("USER: " + Build.USER);
		log("Build.VERSION.CODENAME: " + android.os.Build.VERSION.CODENAME);
		log("Build.VERSION.INCREMENTAL: " + android.os.Build.VERSION.INCREMENTAL);
		log("Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE);
		log("Build.VERSION.SDK: " + android.os.Build.VERSION.SDK);
		log("Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT + "\n");
	}

	/**
	 * Clears the dead flag and creates a player only when none is held, so calling it twice keeps
	 * the same instance.
	 */
	private void initPlayer() {
		Log.v(TAG, "initPlayer");

		mIsDied = false;

		if (mMediaPlayer == null) {
			mMediaPlayer = createMediaPlayer();
		}
	}

	private TalneMexMediaPlayer createMediaPlayer() {
		Log.v(TAG, "createMediaPlayer");
		// The class is registered on the application object right before its factory is called, so
		// the factory sees this class when it builds the player.
		ApplicationBase.getInstance().setMediaPlayerClass(TalneMexMediaPlayerNative.class);
		TalneMexMediaPlayer player = ApplicationBase.getInstance().createMediaPlayer();

		// The activity itself receives every player event, and looping is turned off.
		player.setOnVideoSizeChangedListener(this);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		player.setLooping(false);

		return player;
	}

	/**
	 * Runs on the UI thread whatever thread reported the error; mIsDied makes the next
	 * startPlayback build a new player, which plays the same URL again.
	 */
	private void resetDiedPlayer() {
		log("resetPlayer...");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If the player was already released, nothing is restarted.
				if (mMediaPlayer != null) {
					mIsDied = true;
					// The URL is copied because releasePlayer clears mLastUrl; releasing with
					// false recreates the surface for the new player.
					final String url = mLastUrl;
					releasePlayer(false);
					setDataSource(url);
					startPlayback();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		log("onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		log("onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		log("onDestroy");
		// The player is released before the surface adapter is destroyed.
		releasePlayer(true);
		if (mSurface != null) {
			mSurface.onDestroy();
		}
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		log("onBackPressed");
		releasePlayer(true);
		super.onBackPressed();
	} 

	/* SurfaceHolder.Callback */

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		log("surfaceCreated");
		// Each new surface starts playback of mLastUrl; with no URL set this does nothing.
		startPlayback();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		log("surfaceChanged (" + width + "," + height + ") " + format + " h " + holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The URL is kept, so a surface created again when the user comes back plays it again.
		final String url = mLastUrl;
		releasePlayer(true);
		setDataSource(url);
	}

	/* OnBufferingUpdateListener */

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		if(percent < 100) {
			log("onBufferingUpdate buffred: " + percent + " %...");
		}
	}

	/* OnCompletionListener */

	@Override
	public void onCompletion(IMediaPlayer mp) {
		log("onCompletion");
	}

	/* OnInfoListener */

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		return false;
	}

	/* Playback errors */

	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		log("onError " + what + "\n");

		// Returns false in every case. DRM codes release the player for good, so playback stays
		// stopped; any other unlisted code is only logged.
		switch (what) {
			// DRM errors
			case TalneMexMediaPlayer.MEDIA_ERROR_CONTENT_NOT_ALLOWED:
			case TalneMexMediaPlayer.MEDIA_ERROR_DEVICE_NOT_SECURED:
			case TalneMexMediaPlayer.MEDIA_ERROR_DEVICE_PROVISION:
				log("DRM error=" + what);
				releasePlayer(true);
				break;
			// player died: restart from the reported position
			case MediaPlayer.MEDIA_ERROR_IO:
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				log("Reset player by ERROR event=" + what);
				// The extra value becomes the start position passed to setDataSourceAndSelect when
				// the rebuilt player opens the same URL.
				mPlaybackPosition = extra;
				resetDiedPlayer();
				break;
			default:
				break;
		}

		return false;
	}

	/* OnSeekCompleteListener */

	@Override
	public void onSeekComplete(IMediaPlayer mp) {
		log("onSeekComplete");
	}

	/* OnVideoSizeChangedListener */

	@Override
	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
		log("onVideoSizeChanged: " + width + " h " + height);

		// Only fills the duration when onPrepared has not yet stored a positive value.
		if (mMediaPlayer != null && mDuration <= 0) {
			mDuration = mMediaPlayer.getDuration();
		}
	}

	/* OnPreparedListener */

	@Override
	public void onPrepared(IMediaPlayer mp) {
		log("onPrepared");

		if (mMediaPlayer != null) {
			// Playback begins as soon as preparation finishes; callers make no separate start
			// call.
			mMediaPlayer.start();

			if (mMediaPlayer.getPlayerType() >= 1) {

			}
			mDuration = mMediaPlayer.getDuration();
		}
	}
}
