package com.talnemex.tv.player;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Player abstraction extending MediaController.MediaPlayerControl. It adds data source, surface,
 * listener and statistics calls, so different implementations can be used through one type.
 */
public interface IMediaPlayer extends MediaController.MediaPlayerControl {
	
	/**
	 * Protocol names returned by Stream.getProtocol, one per StreamType value.
	 */
	public static final String PROTOCOL_RTSP = "rtsp";
	public static final String PROTOCOL_HLS = "hls";
	public static final String PROTOCOL_MSS = "mss";
	public static final String PROTOCOL_DASH = "dash";
	public static final String PROTOCOL_VIDEO_H264 = "h264";
	public static final String PROTOCOL_AUDIO_MP4A = "mp4a";

	/**
	 * DRM names returned by Stream.getDRM. DRM_TYPE_NONE has no name.
	 */
	public static final String DRM_VMX = "verimatrix";
	public static final String DRM_PLAYREADY = "playready";
	public static final String DRM_WIDEVINE = "widevine";
	public static final String DRM_ADOBE = "adobedrm";
    
	public static final int MEDIA_ERROR_NONE = 0;
	/**
	 * Delay in milliseconds that AndroidMediaPlayer waits between a deferred seek and restarting
	 * playback.
	 */
	public static final int START_TO_PAUSE_TIMEOUT = 200;
	/**
	 * Marker for no pending seek position.
	 */
	public static final int UNDEFINED_PLAYBACK_POSITION = -1;
	

	public enum StreamType{
		STREAM_TYPE_RTSP,
		STREAM_TYPE_HLS,
		STREAM_TYPE_SMOOTH_STREAMING,
		STREAM_TYPE_MPEG_DASH,
		STREAM_TYPE_VIDEO_H264,
		STREAM_TYPE_AUDIO_MP4A,
	}

	/**
	 * DRM_TYPE_NONE marks a stream without DRM.
	 */
	public enum DRMType{
		DRM_TYPE_NONE,
		DRM_TYPE_VMX,
		DRM_TYPE_PLAYREADY,
		DRM_TYPE_WIDEVINE,
		DRM_TYPE_ADOBEDRM,
	}

	/**
	 * Pairs a stream type with its DRM type. Either may be null, and both fields are visible
	 * within the package.
	 */
	public static class Stream{
		StreamType mStreamType;
		DRMType mDrmType;
		
		public Stream(StreamType s, DRMType d){
			mStreamType = s;
			mDrmType = d;
		}
		
		/**
		 * Maps the stream type to its protocol name, e.g. STREAM_TYPE_SMOOTH_STREAMING gives
		 * "mss". A null type gives null.
		 */
		public String getProtocol(){
			String ret = null;
			
			if(mStreamType == StreamType.STREAM_TYPE_RTSP){
				ret = PROTOCOL_RTSP;
			} else if(mStreamType == StreamType.STREAM_TYPE_HLS){
				ret = PROTOCOL_HLS;
			} else if(mStreamType == StreamType.STREAM_TYPE_SMOOTH_STREAMING){
				ret = PROTOCOL_MSS;
			} else if(mStreamType == StreamType.STREAM_TYPE_MPEG_DASH){
				ret = PROTOCOL_DASH;
			} else if(mStreamType == StreamType.STREAM_TYPE_VIDEO_H264){
				ret = PROTOCOL_VIDEO_H264;
			} else if(mStreamType == StreamType.STREAM_TYPE_AUDIO_MP4A){
				ret = PROTOCOL_AUDIO_MP4A;
			}
			
			return ret;
		}
		
		/**
		 * Maps the DRM type to its name, e.g. DRM_TYPE_ADOBEDRM gives "adobedrm". DRM_TYPE_NONE
		 * and null both give null.
		 */
		public String getDRM(){
			String ret = null;
			if(mDrmType == DRMType.DRM_TYPE_ADOBEDRM){
				ret = DRM_ADOBE;
			} else if(mDrmType == DRMType.DRM_TYPE_PLAYREADY){
				ret = DRM_PLAYREADY;
			} else if(mDrmType == DRMType.DRM_TYPE_VMX){
				ret = DRM_VMX;
			} else if(mDrmType == DRMType.DRM_TYPE_WIDEVINE){
				ret = DRM_WIDEVINE;
			}
			return ret;
		}
	}
	
	/**
	 * Callbacks receive the IMediaPlayer wrapper rather than the platform player, so listeners
	 * work the same with any implementation.
	 */
	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
	}

	public interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(IMediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}

	public interface OnErrorListener {
		/**
		 * AndroidMediaPlayer hands the returned value back to the platform player.
		 */
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}
	
	public interface OnTimedTextListener {
	    /**
	     * Receives only the text of a timed-text event. AndroidMediaPlayer never calls it for an
	     * event without text.
	     */
	    void onTimedText(IMediaPlayer mp, String text);
	}

	/**
	 * Resets the MediaPlayer to its uninitialized state. After calling this
	 * method, you will have to initialize it again by setting the data source
	 * and calling prepare().
	 */
	public void reset();

	/**
	 * Releases resources associated with this MediaPlayer object. It is
	 * considered good practice to call this method when you're done using the
	 * MediaPlayer. In particular, whenever an Activity of an application is
	 * paused (its onPause() method is called), or stopped (its onStop() method
	 * is called), this method should be invoked to release the MediaPlayer
	 * object, unless the application has a special need to keep the object
	 * around. In addition to unnecessary resources (such as memory and
	 * instances of codecs) being held, failure to call this method immediately
	 * if a MediaPlayer object is no longer needed may also lead to continuous
	 * battery consumption for mobile devices, and playback failure for other
	 * applications if no multiple instances of the same codec are supported on
	 * a device. Even if multiple instances of the same codec are supported,
	 * some performance degradation may be expected when unnecessary multiple
	 * instances are used at the same time.
	 */
	public void release();

	/**
	 * Stops playback after playback has been started or paused.
	 */
	public void stop() throws IllegalStateException;

	/**
	 * Sets the volume of the left and right channels; 1.0 is full volume.
	 */
	public void setVolume(float leftVolume, float rightVolume);

	/**
	 * @return width of the video, or 0 if there is no video or it is not known yet
	 */
	public int getVideoWidth();

	/**
	 * @return height of the video, or 0 if there is no video or it is not known yet
	 */
	public int getVideoHeight();

	/**
	 * Sets the source by path or URI string. It must be called before prepare() or prepareAsync().
	 */
	public void setDataSource(String path) throws IllegalStateException,
			IOException, IllegalArgumentException, SecurityException;

	/**
	 * Sets the source from an open file descriptor. The same ordering before prepare() applies.
	 */
	public void setDataSource(FileDescriptor fd) throws IllegalStateException,
			IOException, IllegalArgumentException, SecurityException;

	/**
	 * Sets the {@link SurfaceHolder} to use for displaying the video portion of
	 * the media. This call is optional. Not calling it when playing back a
	 * video will result in only the audio track being played. A null surface
	 * holder will effectively remove a surface holder that was previously set.
	 * 
	 * @param sh
	 *            the SurfaceHolder to use for video display
	 */
	public void setDisplay(SurfaceHolder sh);

	/**
	 * Sets the {@link Surface} to use for displaying the video portion of
	 * the media.
	 * 
	 * Either a surface holder or surface must be set if a display or video sink
	 * is needed. Not calling this method or {@link #setDisplay(SurfaceHolder)} when
	 * playing back a video will result in only the audio track being played. A
	 * null surface will effectively remove a surface or surface holder
	 * previously set.
	 * 
	 * @param surface
	 *            The {@link Surface} to be used for the video portion of the
	 *            media.
	 */
	public void setSurface(Surface surface);

	/**
	 * Sets whether the screen should be kept on while playing an video over a
	 * SurfaceHolder. By default the video will not keep the screen on.
	 * 
	 * @param flag
	 *            The state the screen stay on or not.
	 */
	public void setScreenOnWhilePlaying(boolean flag);

	/**
	 * Sets the audio stream type for this MediaPlayer. See
	 * android.media.AudioManager for a list of stream types. Must call this method before
	 * prepare() or prepareAsync() in order for the target stream type to become
	 * effective thereafter.
	 * 
	 * @param streamType
	 *            the audio stream type
	 */
	public void setAudioStreamType(int streamType);

	/**
	 * Sets how video is scaled to the surface. The mode value is passed through to the
	 * implementation.
	 */
	public void setVideoScalingMode(int scalingMode);

	/**
	 * Register a callback to be invoked when the video size changes.
	 * 
	 * @param listener Listener.
	 */
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	/**
	 * Register a callback to be invoked when the media source is ready for
	 * playback.
	 * 
	 * @param listener Listener.
	 */
	public void setOnPreparedListener(OnPreparedListener listener);

	/**
	 * Register a callback to be invoked when the end of a media source has been
	 * reached during playback.
	 * 
	 * @param listener Listener.
	 */
	public void setOnCompletionListener(OnCompletionListener listener);

	/**
	 * Register a callback to be invoked when a seek operation has been
	 * completed.
	 * 
	 * @param listener Listener.
	 */
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	/**
	 * On completion of preparing asynchronously with prepareAsync(), some media
	 * sources may have a subsequent buffering activity (buffering between the
	 * starting of a media source until its full buffer communication). You can
	 * receive the completion status of this buffering using a
	 * OnBufferinglistener object.
	 * 
	 * @param listener Listener.
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	/**
	 * Register a callback to be invoked when an error has happened.
	 * 
	 * @param listener Listener.
	 */
	public void setOnErrorListener(OnErrorListener listener);

	/**
	 * Registers an optional callback to be called if an info of valid type
	 * becomes available. See OnInfoListener for the complete list.
	 * 
	 * @param listener Listener.
	 */
	public void setOnInfoListener(OnInfoListener listener);

	/**
	 * Registers a callback for timed text. AndroidMediaPlayer delivers it only on API 16 and
	 * later.
	 */
	public void setOnTimedTextListener(OnTimedTextListener listener);

	/**
	 * Prepares the player for playback, synchronously. Call after
	 * setDataSource(String). After setting the datasource and the display
	 * surface, you need to either call prepare() or prepareAsync(). For files,
	 * it is OK to call prepare(), which blocks until MediaPlayer is ready for
	 * playback.
	 * 
	 * @throws IOException
	 *             if the file io failed
	 */
	public void prepare() throws IllegalStateException, IOException;

	/**
	 * Prepares the player for playback, asynchronously. After setting the
	 * datasource and the display surface, you need to either call prepare() or
	 * prepareAsync(). For streams, you should call prepareAsync(), which
	 * returns immediately, rather than blocking until enough data has been
	 * buffered.
	 * 
	 * @throws IOException
	 *             if the http layer was failed
	 */
	public void prepareAsync() throws IllegalStateException, IOException;

	/**
	 * @param looping
	 *            whether to loop or not.
	 * @see android.media.MediaPlayer#setLooping(boolean looping)
	 */
	public void setLooping(boolean looping);

	/**
	 * return status of buffering
	 * 
	 * @return int, which is less than 100 percent while buffering
	 */
	@Override
	public int getBufferPercentage();

	/**
	 * Set view surface to the player
	 * 
	 * @param surface
	 *            is instance of SurfaceView, which represents player
	 */
	public boolean setSurfaceView(SurfaceView surface);

	/**
	 * @return player type
	 */
	public int getPlayerType();

	/**
	 * Enable or disable statistic for current player. If enabled and supporting by player
	 * you could take it using getStatistic functionality
	 * @see #getStatistic()
	 * @param enable True/false enable or disable statistics
	 */
	public void setStatistic(boolean enable);

	/**
	 * Return statistic information from player OR null
	 * 
	 * @return statistic in the format key=val pair for each element
	 */
	public String[] getStatistic();
}
