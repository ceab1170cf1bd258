/*
 * Holds process-wide player settings and helpers: it picks which player implementation to use,
 * sorts source URLs by scheme and extension, and probes multicast streams. Runtime flags live in
 * static fields guarded by the class lock, and lasting choices go through PreferenceUtil.
 * getPlayerType layers the DRM override, an in-memory type and the stored preference over a
 * default from PlayerInfoUtils. getProtocol, isSupportedSource, isNativeSelected and
 * isMulticastSupported all depend on that resolved type, so setPlayerType or forceDrmPlayer
 * changes their answers. MulticastChecker reads one UDP packet on a worker thread and posts the
 * result through a Handler made on the thread that called start.
 */
package com.talnemex.tv.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.info.PlayerInfoUtils;
import com.talnemex.tv.states.ITalneMexMediaPlayerStatistics;
import com.talnemex.tv.states.MediaPlayerEventsLogger;
import com.talnemex.utils.ConnectionManager;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.List;

public class PlayerUtils
{

	private static boolean mEnableDrmPlayer = false;
	private static boolean mEnableReport = false;
	/**
	 * -1 means QOS is off; isQOSEnabled() treats any value of 0 or more as on.
	 */
	private static int mQOSBufferingThreshold = -1;
	private static boolean mIsAdaptiveIgnore = false;
	private static String mProtocol = "hls";
	/**
	 * PLAYER_TYPE_UNDEFINED here means there is no in-memory choice, so getPlayerType falls back
	 * to the stored preference.
	 */
	private static int mPlayerType = -1;

	public static final int PLAYER_TYPE_UNDEFINED = -1;
	public static final int PLAYER_TYPE_ANDROID_SYSTEM = 0;
	public static final int PLAYER_TYPE_NATIVE = 1;
	/**
	 * OMX is the same value as NATIVE (1), so getPlayerName reports "omx" for the native player.
	 */
	public static final int PLAYER_TYPE_OMX = PLAYER_TYPE_NATIVE;
	public static final int PLAYER_TYPE_MEDIACODEC = 2;
	/**
	 * These resolve to 3 and 4. Their order matters, because checks such as "< MEDIACODEC" and ">=
	 * MEDIACODEC" group player types by their numeric value.
	 */
	public static final int PLAYER_TYPE_MEDIACODEC_AUDIO = PLAYER_TYPE_MEDIACODEC + 1;
	public static final int PLAYER_TYPE_ANDROID = PLAYER_TYPE_MEDIACODEC_AUDIO + 1;

	public static final int PLAYER_RENDER_SURFACE = 0;
	public static final int PLAYER_RENDER_SURFACE_TEXTURE = 1;

	public static final int PLAYER_INFO_DISABLE = 0;
	public static final int PLAYER_INFO_ENABLE_HIDE = 1;
	public static final int PLAYER_INFO_ENABLE_SHOW = 2;

	private static final String BRAND_STB = "SPB_TV";
	private static final String STORAGE_URL = "http://uri.storage";

	private static final String KEY_PLAYER_TYPE = "player_type";
	private static final String KEY_PLAYER_TYPE_DRM = "player_type_drm";

	private static final String KEY_PLAYER_INFO = "player_info";
	private static final String KEY_PLAYER_RENDER = "player_render";
	private static final String KEY_PLAYER_WIDEVINE_SUPPORTED = "player_widevine_supported";
	private static final String KEY_PLAYER_VOLUME_BOOST = "player_volume_boost";

	public static synchronized void needReport(boolean reportEnable) {
		mEnableReport = reportEnable;
	}

	public static synchronized boolean isNeedReport() {
		return mEnableReport;
	}

	public static synchronized void setProtocol( final String protocol ) {
		mProtocol = protocol;
	}

	// Players below mediacodec always use hls
	public static synchronized String getProtocol() {
		// Example: with type 1 (native) this returns "hls" even after setProtocol("dash"). With
		// type 2 or higher, the stored protocol is returned.
		return getPlayerType() < PlayerUtils.PLAYER_TYPE_MEDIACODEC ? "hls" : mProtocol;
	}

	public static synchronized void setAdaptiveIgnoreFlag( boolean isIgnore )
	{
		mIsAdaptiveIgnore = isIgnore;
	}

	public static synchronized boolean isAdaptiveIgnore()
	{
		return mIsAdaptiveIgnore;
	}

	public static synchronized void setQOS(final int qosThreshold) {
		mQOSBufferingThreshold = qosThreshold;
	}

	public static synchronized boolean isQOSEnabled() {
		return mQOSBufferingThreshold >= 0;
	}

	/**
	 * This does not check isQOSEnabled(). With the threshold at -1, any bufferTime of -1 or more
	 * returns true.
	 */
	public static synchronized boolean isQOSEnabled(final int bufferTime) {
		return bufferTime >= mQOSBufferingThreshold;
	}

	public static synchronized int getQOSBufferingThreshold() {
		return mQOSBufferingThreshold;
	}

	/**
	 * Writes both the in-memory value and the preference. setTemporaryPlayerType writes only the
	 * in-memory value, which lasts for the life of the process.
	 */
	public static synchronized void setPlayerType(int type) {
		mPlayerType = type;
		PreferenceUtil.setInt(KEY_PLAYER_TYPE, type);
	}

	public static synchronized void setTemporaryPlayerType(int type) {
		mPlayerType = type;
	}

	public static boolean canChangePlayerType() {
		// Devices whose Build.BRAND equals BRAND_STB report that the player type can't be changed.
		return ! TextUtils.equals(Build.BRAND, BRAND_STB);
	}

	public static synchronized void forceDrmPlayer(boolean force) {
		mEnableDrmPlayer = force;
	}

	/**
	 * When DRM is forced, the in-memory type and def are ignored. The DRM preference is read
	 * first, then the general preference with the computed default. Values below NATIVE become
	 * MEDIACODEC; for example, DRM unset and stored type 0 gives 2. Without DRM, the in-memory
	 * type wins, and def is used only when no preference is stored.
	 */
	public static synchronized int getPlayerType(int def) {
		int playertype;

		if (mEnableDrmPlayer) {
			playertype = PreferenceUtil.getInt(KEY_PLAYER_TYPE_DRM, PLAYER_TYPE_UNDEFINED);
			if (playertype == PLAYER_TYPE_UNDEFINED) {
				playertype = PreferenceUtil.getInt(KEY_PLAYER_TYPE, getDefaultPlayerCode());
			}
			if (playertype < PLAYER_TYPE_NATIVE) {
				playertype = PLAYER_TYPE_MEDIACODEC;
			}
		} else {
			playertype = mPlayerType != PLAYER_TYPE_UNDEFINED ? mPlayerType : PreferenceUtil.getInt(KEY_PLAYER_TYPE, def);
		}

		return playertype;
	}

	public static boolean isDeviceHlsSupported() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Needs API 18 or higher and a DRM player type of MEDIACODEC_AUDIO (3). The support flag
	 * defaults to true and is keyed by app version code, so a stored false no longer applies after
	 * the version code changes.
	 */
	public static boolean isPlayertDashWidevineSupported() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 &&
			getDRMPlayerType() == PLAYER_TYPE_MEDIACODEC_AUDIO &&
			PreferenceUtil.getBool(getKeyWithVersionCode(KEY_PLAYER_WIDEVINE_SUPPORTED), true);
	}

	public static void setPlayertDashWidevineSupported(boolean supported) {
		PreferenceUtil.putBool(getKeyWithVersionCode(KEY_PLAYER_WIDEVINE_SUPPORTED), supported);
	}

	public static boolean isHlsEnabled(List< IMediaPlayer.Stream > streams) {
		return isDeviceHlsSupported() && isStreamAvailable(streams, IMediaPlayer.StreamType.STREAM_TYPE_HLS);
	}

	public static boolean isDashEnabled(List< IMediaPlayer.Stream > streams) {
		return isPlayertDashWidevineSupported() && isStreamAvailable(streams, IMediaPlayer.StreamType.STREAM_TYPE_MPEG_DASH);
	}

	public static boolean isFileSource(String source) {
		return (!TextUtils.isEmpty(source) && (source.startsWith("file://")));
	}

	/**
	 * The source must have an http, https or file scheme and contain ".m3u8" anywhere in the
	 * string, including the query.
	 */
	protected static boolean isHLSSource(String source) {
		return (!TextUtils.isEmpty(source) &&
				(source.startsWith("http://") || source.startsWith("https://") || source.startsWith("file://")) &&
				(source.contains(".m3u8")));
	}

	/**
	 * Any http, https or file URL containing "youtube.com" also counts as DASH, whatever its
	 * extension.
	 */
	public static boolean isDASHSource(String source) {
		return  (!TextUtils.isEmpty(source) &&
					(source.startsWith("http://") || source.startsWith("https://") || source.startsWith("file://")) &&
					(source.contains(".mpd") || source.contains("youtube.com")));
	}
	
	public static boolean isMulticastSource(String source) {
		return  (!TextUtils.isEmpty(source) && (source.startsWith("udp://")));
	}

	public static boolean isSmoothStreamingSource(String source) {
		return  (!TextUtils.isEmpty(source) &&
					(source.startsWith("http://") || source.startsWith("https://") || source.startsWith("file://")) &&
					(source.contains(".ism")));
	}

	/**
	 * Matches only the exact STORAGE_URL string, not URLs that start with it.
	 */
	public static boolean isStorageSource(String source) {
		return  (!TextUtils.isEmpty(source) && TextUtils.equals(source, STORAGE_URL));
	}

	/**
	 * An empty source is unsupported. With the system player (type 0) or an undefined type, any
	 * non-empty string is accepted. Native and android types accept only HLS. The mediacodec types
	 * also accept Smooth Streaming, DASH, storage and udp sources.
	 */
	public static boolean isSupportedSource(String source) {
		boolean isSupported = false;
		if (!TextUtils.isEmpty(source)) {
			isSupported = true;
			if (isNativeSelected()) {
				final int type = getPlayerType();
				if (PLAYER_TYPE_NATIVE == type || PLAYER_TYPE_ANDROID == type) {
					isSupported = isHLSSource(source);
				}
				else {
					isSupported =
							isHLSSource(source) || isSmoothStreamingSource(source) || isDASHSource(source) ||
									isStorageSource(source) || isMulticastSource(source);
				}
			}
		}
		return isSupported;
	}

	public static boolean isMulticastSupported(String source) {
		int playertype = getPlayerType();
		// The source argument is not read. The result depends only on a type of MEDIACODEC or
		// higher and on not being on Wi-Fi.
		return (playertype >= PLAYER_TYPE_MEDIACODEC) && !ConnectionManager.getInstance().isWifi();
	}

	public static void setAudioManagerVolume(AudioManager audioManager, int streamType, int maxVolume) {
		if (audioManager != null) {
			boolean bHeadsetConnected = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
			// The volume UI is shown only when a wired or Bluetooth A2DP headset is connected.
			audioManager.setStreamVolume(streamType, maxVolume, bHeadsetConnected ? AudioManager.FLAG_SHOW_UI : 0);
		}
	}

	public static void onSpbPlayerCreated(TalneMexMediaPlayer player) {
		ITalneMexMediaPlayerStatistics listener =
				ApplicationBase.getInstance().getStatisticManager();
		if (listener != null) {
			player.setMediaPlayerStatisticsListener(listener);
		}

		if (LogTv.isLogEnabled()) {
			// Adds logger that logs player events
			player.addMediaPlayerEventsListener(new MediaPlayerEventsLogger());
		}

		final float volumeBoost = getVolumeBoost();
		if (volumeBoost > 0) {
			// The boost is a percentage on top of full volume. Because volumeBoost is a float, the
			// division is floating point: a boost of 50 gives (50+100)/100 = 1.5.
			final float volume = (volumeBoost + 100) / 100;
			player.setVolume(volume, volume);
		}
	}

	public static boolean isNative(final IMediaPlayer mediaPlayer) {
		// Any type above system counts as native, including the mediacodec types.
		return mediaPlayer.getPlayerType() > PLAYER_TYPE_ANDROID_SYSTEM;
	}


	public static boolean isNativeSelected() {
		return getPlayerType() > PLAYER_TYPE_ANDROID_SYSTEM;
	}

	public static boolean isHttp(final String url) {
		return TextUtils.isEmpty(url) ? false : url.startsWith("http");
	}

	public static String getPlayerName() {
		return getPlayerName(getPlayerType());
	}

	/**
	 * Unknown values, including PLAYER_TYPE_UNDEFINED, give an empty string.
	 */
	public static String getPlayerName(final int player_type) {
		return (
				player_type == PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM ? "system" :
						(
								PlayerUtils.PLAYER_TYPE_OMX == player_type ? "omx" :
										PlayerUtils.PLAYER_TYPE_MEDIACODEC == player_type ? "mc" :
												PlayerUtils.PLAYER_TYPE_MEDIACODEC_AUDIO == player_type ? "mc_audio" :
														PlayerUtils.PLAYER_TYPE_ANDROID == player_type ? "android" : ""
						)
		);
	}

	/**
	 * Unlike getPlayerType(int), this ignores mEnableDrmPlayer. When no DRM type is stored, it
	 * falls back to the fully resolved player type. Values below NATIVE become MEDIACODEC, so the
	 * result is always at least 1.
	 */
	public static int getDRMPlayerType() {
		int playertype = PreferenceUtil.getInt(KEY_PLAYER_TYPE_DRM,  PLAYER_TYPE_UNDEFINED);
		if (playertype == PLAYER_TYPE_UNDEFINED) {
			playertype = getPlayerType();
		}
		if (playertype < PlayerUtils.PLAYER_TYPE_NATIVE) {
			playertype = PlayerUtils.PLAYER_TYPE_MEDIACODEC;
		}
		return playertype;
	}

	/**
	 * Returns player type that is selected by user or default.
	 */
	public static int getPlayerType() {
		return getPlayerType(getDefaultPlayerCode());
	}

	public static void setDRMPlayerType(int type) {
		PreferenceUtil.setInt(KEY_PLAYER_TYPE_DRM, type);
	}

	public static void setPlayerInfo(final int info)
	{
		PreferenceUtil.setInt(KEY_PLAYER_INFO, info);
	}

	public static int getPlayerInfo()
	{
		return PreferenceUtil.getInt(KEY_PLAYER_INFO, PLAYER_INFO_DISABLE);
	}

	public static boolean hasPlayerInfo() {
		return getPlayerInfo() != PLAYER_INFO_DISABLE;
	}

	public static void setPlayerRender(final int render)
	{
		PreferenceUtil.setInt(KEY_PLAYER_RENDER, render);
	}

	public static int getPlayerRender()
	{
		return PreferenceUtil.getInt(KEY_PLAYER_RENDER, PLAYER_RENDER_SURFACE);
	}

	public static void setPlayerTypeAndQuality(final int player_type, final int max_bitrate)
	{
		// Writes the preference only. An in-memory type set earlier still takes precedence in
		// getPlayerType until the process restarts.
		PreferenceUtil.setInt( KEY_PLAYER_TYPE, player_type );
                PreferenceUtil.setInt("videoQuality", max_bitrate );
        }

	public static void setVolumeBoost(final int volumeBoost)
	{
		PreferenceUtil.setInt( KEY_PLAYER_VOLUME_BOOST, volumeBoost);
	}

	public static int getVolumeBoost()
	{
		return PreferenceUtil.getInt( KEY_PLAYER_VOLUME_BOOST, 0 );
	}

	public static int findClosestBandwidthIndex( final PlayerTrackInfo[] traksInfo, final int targetBitrate )
	{
		return findClosestBandwidthIndex(Arrays.asList( traksInfo ), targetBitrate);
	}

	/**
	 * Returns the list index of the video track whose bitrate is closest to the target; on a tie,
	 * the first one wins. Non-video tracks and bitrates of zero or less are skipped, and a
	 * negative target or no candidate gives -1. Example: tracks [audio, 500k, 1200k, 2000k] with a
	 * target of 1500k give differences 1000k, 300k and 500k, so the result is 2. The index counts
	 * the audio entry too.
	 */
	public static int findClosestBandwidthIndex( final List< PlayerTrackInfo > traksInfo, final int targetBitrate )
	{
		int closetIndex =-1;
		int closetDiff = Integer.MAX_VALUE;
		if ( targetBitrate >=0 )
		{
			for ( int i = 0; i < traksInfo.size(); i++ )
			{
				if ( !traksInfo.get(i).isVideoTrack() )
					continue;
				int bitrate = traksInfo.get(i).getBitrate();
				if ( bitrate > 0 ) {
					int diff = Math.abs(targetBitrate - bitrate);
					if (diff < closetDiff) {
						closetDiff = diff;
						closetIndex = i;
					}
				}
			}
		}
		LogTv.d(PlayerUtils.class.getName(), "findClosestBandwidthIndex str= ", targetBitrate, " closestIndex = ", closetIndex );
		return closetIndex; 
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean recreateSurfaceHolder(Context context, final SurfaceView surfaceView, final SurfaceHolder.Callback callback) {
		boolean result = false;
		// Works only for an Activity context that is not finishing. True means the work was queued
		// on the UI thread, not that it has already run.
		if (context != null && surfaceView != null) {
			Activity activity = context instanceof Activity ? (Activity) context : null;
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SurfaceHolder holder = surfaceView.getHolder();
						surfaceView.setVisibility(View.INVISIBLE);
						if (callback != null) {
							// Removing before adding keeps the callback registered exactly once,
							// even if it was never added or was added more than once through this
							// path.
							holder.removeCallback(callback);
							holder.addCallback(callback);
						}
						surfaceView.setVisibility(View.VISIBLE);
						System.gc();
					}
				});
				result = true;
			}
		}
		return result;
	}

	private static int getDefaultPlayerCode() {
		return PlayerInfoUtils.getDefaultPlayerCode(PlayerInfoUtils.getDefaultExtras(),
				ApplicationBase.getInstance());
	}

	private static boolean isStreamAvailable(List< IMediaPlayer.Stream > streams, IMediaPlayer.StreamType type) {
		boolean result = false;
		if (streams != null) {
			for (IMediaPlayer.Stream stream : streams) {
				if (stream.mStreamType == type) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Example: a version code of 42 gives "player_widevine_supported_42".
	 */
	private static String getKeyWithVersionCode(String key) {
		int build = Util.getVersionCode(ApplicationBase.getInstance());
		return key + "_" + String.valueOf(build);
	}

	public static class MulticastChecker implements Runnable {

		public interface Callback {
			void onMulticastChecked(String source);
		}

		/**
		 * 188 bytes is one MPEG-TS packet, and each packet starts with the 0x47 sync byte. Only
		 * that first byte is checked.
		 */
		private static final int TS_PACKET_SIZE = 188;
		private static final byte TS_PACKET_SYNC_BYTE = (byte) 0x47;
		private static final int MULTICAST_READ_TIMEOUT_MS = 7000;

		private Uri mUri = null;
		private MulticastSocket mSocket = null;
		private Thread mThread = null;
		private Callback mCallback = null;
		private Handler mHandler = null;

		public MulticastChecker(Callback callback) {
			mCallback = callback;
		}

		/**
		 * Must be called on a thread with a Looper, because new Handler() binds to the current
		 * thread. stop() closes the old socket first, so a receive blocked in the previous worker
		 * fails and the join returns. Removing the pending mRunnable keeps a stale result for an
		 * earlier source from being delivered. If parsing, binding or starting fails, null is
		 * reported at once on the calling thread.
		 */
		public void start(String source) {
			stop();
			try {
				if (mThread != null) {
					mThread.join();
					mThread = null;
				}

				if (mHandler == null) {
					mHandler = new Handler();
				} else {
					mHandler.removeCallbacks(mRunnable);
				}

				mUri = Uri.parse(source);
				mSocket = new MulticastSocket(mUri.getPort());
				mThread = new Thread(this);
				mThread.start();
			} catch (Throwable tr) {
				if (mCallback != null) {
					mCallback.onMulticastChecked(null);
				}
			}
		}

		/**
		 * synchronized because both the caller and the worker thread call it. Setting the field to
		 * null makes a later call a no-op.
		 */
		public synchronized void stop() {
			try {
				if (mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
			} catch (Throwable e) {
			}
		}

		@Override
		public void run() {
			try {
				byte[] inputData = new byte[TS_PACKET_SIZE];
				DatagramPacket pack = new DatagramPacket(inputData, inputData.length);
				pack.setLength(inputData.length);
				// Joins the group and waits up to seven seconds for a single datagram. A timeout,
				// a socket closed by stop(), or any other error clears mUri, and so does a wrong
				// first byte. A null mUri is how failure is reported.
				InetAddress inetAddress = InetAddress.getByName(mUri.getHost());
				mSocket.setSoTimeout(MULTICAST_READ_TIMEOUT_MS);
				mSocket.joinGroup(inetAddress);
				mSocket.receive(pack);
				mSocket.leaveGroup(inetAddress);
				if (inputData[0] != TS_PACKET_SYNC_BYTE) {
					mUri = null;
				}
			} catch (Throwable e) {
				mUri = null;
			}

			// The result is posted before the socket is closed and is delivered on the Handler's
			// thread, not on this worker.
			mHandler.post(mRunnable);
			stop();
		}

		/**
		 * Reads mUri when it runs, so the callback gets the parsed URI as a string, or null on
		 * failure.
		 */
		private Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onMulticastChecked(mUri != null ? mUri.toString() : null);
				}
			}
		};

	}
}
