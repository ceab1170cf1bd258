/*
 * Wraps a lazily built inner IMediaPlayer, by default an AndroidMediaPlayer, caching settings and
 * the source path until prepare or prepareAsync builds it and replaying them onto it. The wrapper
 * registers itself for every inner callback, and each on* method reports first to the shared
 * listener collector, which holds the state controller, then to the single client listener of that
 * kind. isPrepared, isComplete and the guards in start, getDuration and the workers read that
 * controller. Asynchronous start, pause, resume and seek requests run as workers on one background
 * thread, and recreateMediaPlayer rebuilds the inner player from the last recorded position.
 */
package com.talnemex.tv.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talnemex.tv.states.IMediaPlayerEventsListener;
import com.talnemex.tv.states.IMediaPlayerStateChangeListener;
import com.talnemex.tv.states.ITalneMexMediaPlayerStatistics;
import com.talnemex.tv.states.MediaPlayerStateMachineAdapter;
import com.talnemex.tv.states.MediaPlayerStatesController;
import com.talnemex.tv.states.SpbMediaPlayerStatisticsAdapter;
import com.talnemex.utils.FileUtil;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implementing the player listener interfaces itself lets one instance be handed to the inner
 * player as its listener for every event in preparePlayer.
 */
public class TalneMexMediaPlayer extends IMediaPlayerSettings
        implements IMediaPlayer, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener, IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener, IMediaPlayer.OnVideoSizeChangedListener,
        SpbMediaPlayerStatisticsAdapter.IMediaPlayerParamsProvider, IMediaPlayer.OnTimedTextListener {
    public interface OnSourcePreparedListener {
        void onSourcePrepared();
    }

    protected static final String HTTP = "http";
    public static final int MEDIA_INFO_EXTRA_DEVICE_PROVISION_PROGRESS = 1;

    public static final int MEDIA_INFO_QOS = -1103;
    public static final int MEDIA_INFO_BANDWIDTH_PLAYBACK = -1101;
    public static final int MEDIA_INFO_BUFFER_LENGTH = -1107;
    public static final int MEDIA_INFO_BUFFERING = -1105;
    public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_DEVICE_DECODER_SUCCESS = -1300;
    public static final int MEDIA_INFO_DEVICE_DECODER_LAGGING = -1301;
    public static final int MEDIA_INFO_STORAGE_PROGRESS = -1200;

    public static final int MEDIA_INFO_NEED_RESTART = -1400;

    public static final int MEDIA_ERROR_CODEC_FAILED = 201;
    public static final int MEDIA_ERROR_DEVICE_PROVISION = -2001;
    public static final int MEDIA_ERROR_DEVICE_NOT_SECURED = -2002;
    public static final int MEDIA_ERROR_CONTENT_NOT_ALLOWED = -2003;

    public static final int MEDIA_DRM_ERROR_PROVISION = 1;
    public static final int MEDIA_DRM_ERROR_CERTIFICATE = 2;
    public static final int MEDIA_DRM_ERROR_CONTENT_NOT_ALLOWED = 3;
    public static final int MEDIA_DRM_ERROR_SECURITY = 4;
    public static final int MEDIA_DRM_ERROR_SECURITY_ROOT = 5;
    public static final int MEDIA_DRM_ERROR_SYSTEM_TIME = 6;
    public static final int MEDIA_DRM_ERROR_IO = 7;
    public static final int MEDIA_DRM_ERROR_OFFLINE_IO = 8;
    public static final int MEDIA_DRM_ERROR_NETWORK_IO = 9;
    public static final int MEDIA_DRM_ERROR_UNSUPPORTED = 10;

    public static final int EXPIRATION_DATE_UKNOWN = -1;
    public static final int EXPIRATION_DATE_NONE = -2;

    public static final String UNDETERMINED_LANGUAGE = "und";

    protected IMediaPlayer mPlayerImpl;

    protected OnSourcePreparedListener mSourcePreparedListener;
    /**
     * Delay in milliseconds that scheduleResume waits before running the resume worker.
     */
    private static final int RESUME_TIMEOUT = 250;


    /**
     * Fan-out for internal listeners: control calls and inner callbacks report here before any
     * client listener is called, and the state controller is added to it in the constructor.
     */
    protected final MediaPlayerEventsListenersCollector mListeners = new MediaPlayerEventsListenersCollector(this);
    /**
     * Tracks player state from the same events as other listeners; start, pause and the position
     * getters consult it.
     */
    private final MediaPlayerStatesController mStatesController = new MediaPlayerStatesController();


    private Bundle mParams;
    private OnPreparedListener mPreparedListener;
    protected OnErrorListener mErrorListener;
    private OnSeekCompleteListener mSeekCompleteListener;
    protected OnCompletionListener mCompletionListener;
    private OnBufferingUpdateListener mBufferingUpdateListener;
    private OnInfoListener mInfoListener;
    private OnTimedTextListener mOnTimedTextListener;
    private OnVideoSizeChangedListener mVideoSizeChangedListener;
    /**
     * -1 in these fields marks a setting never made, and preparePlayer replays only values >= 0;
     * the boolean settings are kept as 1 or 0 so they pass the same test.
     */
    private float m_leftVolume = -1;
    private float m_rightVolume = -1;
    private int m_audioType = -1;
    private int m_scalingMode = -1;
    private int m_screenOn = -1;
    private int m_looping = -1;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView m_surfaceView;
    private Surface mSurface;

    protected String mDataSource;

    private int mCurrentBufferPercentage = 0;

    /**
     * Created by the first setDataSource() and cleared on every later source change, on error and
     * on release; it delivers the client's video size callbacks.
     */
    protected DelayedActionController mVideoSizeChanged;

    protected ArrayList<Stream> mSupportedProtocols = new ArrayList<Stream>();

    /**
     * Set by the start-pause worker; the next info, size or buffering callback clears it and
     * queues a pause, so startPauseAsync starts playback and pauses once the player reports such
     * an event.
     */
    private boolean m_delayedPause = false;
    /**
     * Start position reported to listeners with the data source; UNDEFINED_PLAYBACK_POSITION when
     * there is none.
     */
    protected int mSeekTo = UNDEFINED_PLAYBACK_POSITION;
    /**
     * Volatile because callers write it while the seek worker reads and clears it on the executor
     * thread.
     */
    protected volatile int mPlaybackPosition = UNDEFINED_PLAYBACK_POSITION;

    /**
     * One thread, so async workers run one at a time in submission order, off the caller's thread.
     */
    protected final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Returns the live list, not a copy; additions by subclasses or callers change what is
     * reported.
     */
    public final ArrayList<Stream> getSupportedProtocols() {
        return mSupportedProtocols;
    }

    /**
     * this method should return true if media player completed and if it has got this state correctly
     * need for restarting of video after completion
     *
     * @return true if playback was complete
     */
    public boolean isComplete() {
        return mStatesController.isComplete();
    }

    /**
     * Recorded position that the seek worker consumes and that recreateMediaPlayer resumes from.
     */
    public void setPlaybackPosition(int position) {
        mPlaybackPosition = position;
    }

    protected final Runnable mPauseWorker = new Runnable() {

        @Override
        public void run() {
            LogTv.d(this, "m_pauseWorker.run() ", isPlaying(), ",", mStatesController.isReadyForPause());
            try {
                // Pauses only when the inner player is playing and the state controller allows a
                // pause; failures are logged because nothing on the executor thread would catch
                // them.
                if (isPlaying() && mStatesController.isReadyForPause()) {
                    pause();
                }
            } catch (Throwable e) {
                LogTv.e(this, e);
            }
        }
    };
    protected final Runnable mStartPauseWorker = new Runnable() {

        @Override
        public void run() {
            LogTv.d(this, "m_startPauseWorker.run() ");
            try {
                // The flag is set after start() because start() itself clears m_delayedPause.
                TalneMexMediaPlayer.this.start();
                m_delayedPause = true;
            } catch (Throwable e) {
                LogTv.e(this, e);
            }
        }
    };
    protected final Runnable mResumeWorker = new Runnable() {

        @Override
        public void run() {
            LogTv.d(this, "m_resumeWorker.run() streamNotStarted:", mStatesController.streamNotStarted(), ", isStreamPaused:" + mStatesController.isStreamPaused());
            try {
                // Starts only if the stream never started or is paused, so a repeated or late
                // resume does nothing while playing.
                if (mStatesController.streamNotStarted() || mStatesController.isStreamPaused()) {
                    start();
                }
            } catch (Throwable e) {
                LogTv.e(this, e);
            }

        }
    };
    protected final Runnable mSeekWorker = new Runnable() {

        @Override
        public void run() {
            LogTv.d(this, "m_seekWorker.run() called, m_seekTo = ", mPlaybackPosition);
            try {
                // Resetting to undefined after the seek means each recorded position is sought at
                // most once.
                if (mPlaybackPosition != UNDEFINED_PLAYBACK_POSITION) {
                    seekTo(mPlaybackPosition);
                    mPlaybackPosition = UNDEFINED_PLAYBACK_POSITION;
                }
            } catch (Throwable e) {
                LogTv.e(this, e);
            }
        }
    };

    public TalneMexMediaPlayer() {
        super();
        // Registered before any other listener can be added, so the state controller sees every
        // event.
        mListeners.addListener(mStatesController);
        // RTSP and HLS without DRM are the formats advertised by default.
        mSupportedProtocols.add(new Stream(StreamType.STREAM_TYPE_RTSP, DRMType.DRM_TYPE_NONE));
        mSupportedProtocols.add(new Stream(StreamType.STREAM_TYPE_HLS, DRMType.DRM_TYPE_NONE));
    }

    /**
     * check if media player in prepared state
     *
     * @return true if media player prepared otherwise false
     */
    public boolean isPrepared() {
        return mStatesController.isPrepared();
    }

    /**
     * enables or disables statistic of player
     *
     * @param enabled is statistic enabled
     */
    @Override
    public void setStatistic(boolean enabled) {
        // Not cached: a call made before the inner player exists has no effect on it.
        if (mPlayerImpl != null) {
            mPlayerImpl.setStatistic(enabled);
        }
    }

    /**
     * Returns statistics of the player, or null if there is no player.
     */
    @Override
    public String[] getStatistic() {
        if (mPlayerImpl != null) {
            return mPlayerImpl.getStatistic();
        } else {
            return null;
        }
    }

    @Override
    public void setVolume(float left, float right) {
        // Unlike the other setters, volume is cached only while no inner player exists, so
        // preparePlayer replays the value set before the first player, not later changes.
        if (mPlayerImpl != null) {
            mPlayerImpl.setVolume(left, right);
        } else {
            m_leftVolume = left;
            m_rightVolume = right;
        }
    }

    @Override
    public void setDataSource(String path) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        mDataSource = path;
        // Clearing mSeekTo keeps a start position from the previous source from reaching
        // listeners; with no inner player the path is applied later by createNewPlayer.
        mSeekTo = UNDEFINED_PLAYBACK_POSITION;
        if (mPlayerImpl != null) {
            setDataSource();
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        // Only path sources are supported; this overload always throws.
        throw new IllegalArgumentException();
    }

    @Override
    public void setSurface(Surface surface) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setSurface(surface);
        }
        // Cached even when an inner player exists so a recreated player gets the same surface.
        mSurface = surface;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setScreenOnWhilePlaying(screenOn);
        }
        m_screenOn = screenOn ? 1 : 0;
    }


    @Override
    public void setAudioStreamType(int streamtype) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setAudioStreamType(streamtype);
        }
        m_audioType = streamtype;
    }

    @Override
    public void setVideoScalingMode(int mode) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setVideoScalingMode(mode);
        }
        m_scalingMode = mode;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setDisplay(sh);
        }
        mSurfaceHolder = sh;
    }

    @Override
    public void setLooping(boolean looping) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setLooping(looping);
        }
        m_looping = looping ? 1 : 0;
    }

    @Override
    public boolean setSurfaceView(SurfaceView surfaceView) {
        // Cached first; with no inner player this returns false, yet the view is applied once a
        // player is created.
        m_surfaceView = surfaceView;
        if (mPlayerImpl != null) {
            return mPlayerImpl.setSurfaceView(surfaceView);
        }
        return false;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until an inner player exists and the state controller allows the query, so 0
        // can also mean "not known yet".
        if ((mPlayerImpl != null) && mStatesController.isReadyForGetDuration()) {
            return mPlayerImpl.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if ((mPlayerImpl != null) && mStatesController.isReadyForGetDuration()) {
            return mPlayerImpl.getDuration();
        }
        return 0;
    }

    public void addMediaPlayerEventsListener(IMediaPlayerEventsListener listener) {
        if (listener != null) {
            mListeners.addListener(listener);
        }
    }

    public void addMediaPlayerStateChangeListener(IMediaPlayerStateChangeListener listener) {
        if (listener != null) {
            // Wraps the state-change listener as an events listener so it receives the same
            // collector events.
            addMediaPlayerEventsListener(new MediaPlayerStateMachineAdapter(listener));
        }
    }

    public void setMediaPlayerStatisticsListener(
            ITalneMexMediaPlayerStatistics statisticsListener) {
        if (statisticsListener != null) {
            // Adds rather than replaces, so each call registers one more statistics listener; the
            // adapter uses this wrapper as its params provider, see getParams.
            addMediaPlayerEventsListener(new SpbMediaPlayerStatisticsAdapter(statisticsListener, this));
        }
    }

    public void setOnQOSListener(com.talnemex.tv.player.PlayerQOS.IMediaPlayerQOSListener listener) {
        //no-op, intentionally
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mSeekCompleteListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mBufferingUpdateListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mInfoListener = listener;
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        mOnTimedTextListener = listener;
    }

    @Override
    public void release() {
        // Pending delayed size callbacks are dropped first so none reaches a client listener
        // during teardown.
        if (mVideoSizeChanged != null) {
            mVideoSizeChanged.clearTasks();
        }
        mListeners.onRelease();
        mPreparedListener = null;
        mBufferingUpdateListener = null;
        mCompletionListener = null;
        mSeekCompleteListener = null;
        mErrorListener = null;
        mInfoListener = null;
        mVideoSizeChangedListener = null;
        if (mPlayerImpl != null) {
            mPlayerImpl.release();
            mPlayerImpl = null;
        }
        // shutdownNow drops queued workers and interrupts a running one; async requests submitted
        // after this are rejected by the executor.
        mExecutor.shutdownNow();
    }

    @Override
    public void prepare() throws IllegalStateException, IOException {
        // Listeners hear the prepare before the player is built; an inner player left by an
        // earlier setDataSource path is reused, otherwise createNewPlayer also applies the source.
        mListeners.onPrepareSync();
        if (mPlayerImpl == null) {
            mPlayerImpl = createNewPlayer(mDataSource);
        }
        mPlayerImpl.prepare();
    }

    @Override
    public void prepareAsync() throws IllegalStateException, IOException {
        if (mPlayerImpl == null) {
            mPlayerImpl = createNewPlayer(mDataSource);
        }
        // Here the player is built before listeners are told, so a creation failure throws before
        // onPrepareAsync.
        mListeners.onPrepareAsync();
        try {
            mPlayerImpl.prepareAsync();
        } catch (IllegalStateException ex) {
            // releasePlayer runs the wrapper's release(), clearing client listeners and shutting
            // the executor, then the same exception is rethrown.
            releasePlayer();
            throw ex;
        } catch (IOException ex) {
            releasePlayer();
            throw ex;
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        // Listeners are told before the inner-player check, so they hear onPause even when this
        // throws.
        mListeners.onPause();
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }
        mPlayerImpl.pause();
    }

    @Override
    public void start() throws IllegalStateException {
        // Silently ignored until the state controller reports prepared; a completed stream is
        // rewound to 0 first, and a failed rewind is only logged.
        if (mStatesController.isPrepared()) {
            if (isComplete()) {
                LogTv.d(this, "start on completed video. Try to set 0.");
                try {
                    seekTo(0);
                } catch (IllegalStateException ex) {
                    LogTv.d(this, "Error on setting video progress to 0");
                }
            }
            if (mPlayerImpl == null) {
                throw new IllegalStateException();
            }
            mPlayerImpl.start();
            // Listeners are told only after the inner start succeeds; any pending delayed pause is
            // cancelled.
            mListeners.onStart();
            m_delayedPause = false;
        }
    }

    @Override
    public boolean isPlaying() {
        if (mPlayerImpl != null) {
            return mPlayerImpl.isPlaying();
        }
        return false;
    }

    @Override
    public void reset() {
        if (mListeners != null) {
            mListeners.onReset();
        }
        if (mPlayerImpl != null) {
            mPlayerImpl.reset();
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        if (mListeners != null) {
            // As in pause(), listeners hear the stop even when no inner player exists and this
            // throws.
            mListeners.onStop();
        }
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }
        mPlayerImpl.stop();
    }

    @Override
    public boolean canPause() {
        return (mPlayerImpl != null) && mPlayerImpl.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return (mPlayerImpl != null) && mPlayerImpl.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return (mPlayerImpl != null) && mPlayerImpl.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return (mPlayerImpl == null) ? 0 : mPlayerImpl.getAudioSessionId();
    }

    @Override
    public int getVideoWidth() {
        return (mPlayerImpl == null) ? 0 : mPlayerImpl.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return (mPlayerImpl == null) ? 0 : mPlayerImpl.getVideoHeight();
    }

    @Override
    public int getBufferPercentage() {
        return (mPlayerImpl == null) ? 0 : mPlayerImpl.getBufferPercentage();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        } else {
            LogTv.d(this, "seek to: ", msec);
            mPlayerImpl.seekTo(msec);
        }
    }

    @Override
    public int getPlayerType() {
        return (mPlayerImpl != null) ? mPlayerImpl.getPlayerType() : PlayerUtils.PLAYER_TYPE_UNDEFINED;
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // setDataSource() creates this controller in preparePlayer, before the inner player can
        // report errors.
        mVideoSizeChanged.clearTasks();
        mListeners.onError(what, extra);
        // Codec failures (201) reach the collector, but the client error listener is not called
        // and false is returned.
        return (mErrorListener != null && what != MEDIA_ERROR_CODEC_FAILED) ? mErrorListener.onError(mp, what, extra) : false;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what,
                          int extra) {
        mListeners.onInfo(what, extra);
        // First info after a start-pause request triggers the queued pause.
        if (m_delayedPause) {
            m_delayedPause = false;
            pauseAsync();
        }
        return (mInfoListener != null) ? mInfoListener.onInfo(mp, what, extra) : false;
    }

    @Override
    public void onVideoSizeChanged(final IMediaPlayer mp, final int width,
                                   final int height) {
        mListeners.onVideoSizeChanged(width, height);
        if (m_delayedPause) {
            m_delayedPause = false;
            pauseAsync();
        }
        if (mVideoSizeChangedListener != null) {
            // Delivered through the delay controller; the listener is re-checked because release
            // may clear it before the task runs.
            mVideoSizeChanged.postTask(new Runnable() {

                @Override
                public void run() {
                    if (mVideoSizeChangedListener != null) {
                        mVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
                    }
                }
            });
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // The collector is told first so the state controller is prepared before the client's
        // onPrepared, which may call start(); the client gets this wrapper, not the inner player.
        mCurrentBufferPercentage = 0;
        mListeners.onPrepared();
        if (mPreparedListener != null) {
            mPreparedListener.onPrepared(this);
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        mListeners.onCompletion();
        if (mCompletionListener != null) {
            // The client receives the inner player here, not this wrapper.
            mCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        mListeners.onSeekComplete();
        if (mSeekCompleteListener != null) {
            mSeekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        // Cached percentage is reset to 0 on each prepare.
        mCurrentBufferPercentage = percent;
        mListeners.onBufferingUpdate(percent);
        if (mBufferingUpdateListener != null) {
            mBufferingUpdateListener.onBufferingUpdate(mp, percent);
        }
        // A buffering update also fires a pending delayed pause, after the client listener.
        if (m_delayedPause) {
            m_delayedPause = false;
            pauseAsync();
        }
    }

    @Override
    public void onTimedText(IMediaPlayer mp, String text) {
        if (mOnTimedTextListener != null) {
            mOnTimedTextListener.onTimedText(mp, text);
        }
    }

    @Override
    public Bundle getParams() {
        // Null until preparePlayer builds the first bundle.
        return mParams;
    }

    public void startPauseAsync() {
        LogTv.d(this, "startPauseAsync");
        // startPauseAsync: start now, pause on the next info, size or buffering event.
        mExecutor.submit(mStartPauseWorker);
    }

    public void pauseAsync() {
        LogTv.d(this, "pauseAsync");
        mExecutor.submit(mPauseWorker);
    }

    public void resumeAsync() {
        LogTv.d(this, "resumeAsync");
        mExecutor.submit(mResumeWorker);
    }

    public void scheduleResume() {
        LogTv.d(this, "scheduleResume");
        // Example: a call now runs the resume worker about 250 ms later, unless the executor has
        // been shut down.
        mExecutor.schedule(mResumeWorker, RESUME_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public void seekToAsync(int msec) {
        LogTv.d(this, "onSeekTo, pos = ", msec);
        // Negative positions are ignored; the worker seeks to the latest position recorded when it
        // runs.
        if (msec >= 0) {
            mPlaybackPosition = msec;
            mExecutor.submit(mSeekWorker);
        }
    }

    protected void recreateMediaPlayer() {
        LogTv.d(this, "recreateMediaPlayer");
        try {
            if (mPlayerImpl != null) {
                // Reset then release; any exception is logged so a broken player cannot block
                // creating a new one.
                mPlayerImpl.reset();
                mPlayerImpl.release();
                mPlayerImpl = null;
            }
        } catch (Exception e) {
            LogTv.e(this, e);
        }

        if (mDataSource != null) {
            final OnErrorListener errorListener = mErrorListener;
            final OnCompletionListener completionListener = mCompletionListener;
            try {
                // Carries the last recorded position into the new player: setDataSource() passes
                // mSeekTo to listeners with the source.
                mSeekTo = mPlaybackPosition;
                LogTv.d(this, "create new and prepare! seek to position: ", mSeekTo);
                mPlayerImpl = createNewPlayer(mDataSource);
                // prepareAsync reuses the player just created because mPlayerImpl is no longer
                // null.
                prepareAsync();
            } catch (IllegalStateException | IOException e) {
                LogTv.e(this, e);
                // If the failure came from prepareAsync, releasePlayer has already run release(),
                // which set both listeners to null, so the ones taken before are told. mPlayerImpl
                // can also be null here.
                if (errorListener == null || !errorListener.onError(mPlayerImpl, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 0)) {
                    if (completionListener != null) {
                        completionListener.onCompletion(mPlayerImpl);
                    }
                }
            }
        }
    }
    
    protected IMediaPlayer createNewPlayer(String dataSource) throws IOException, IllegalStateException {
        // The base version always builds an AndroidMediaPlayer; subclasses override this to choose
        // another implementation.
        IMediaPlayer playerImpl = new AndroidMediaPlayer();
        preparePlayer(playerImpl);
        return playerImpl;
    }

    protected void preparePlayer(IMediaPlayer impl) throws IOException {
        // Every inner callback is routed through this wrapper so the collector and state
        // controller see it before clients do.
        impl.setOnVideoSizeChangedListener(this);
        impl.setOnPreparedListener(this);
        impl.setOnCompletionListener(this);
        impl.setOnSeekCompleteListener(this);
        impl.setOnBufferingUpdateListener(this);
        impl.setOnErrorListener(this);
        impl.setOnInfoListener(this);
        impl.setOnTimedTextListener(this);
        // Replays cached settings; sentinel values mean the setting was never made and is left at
        // the player's default.
        if (mSurface != null) {
            impl.setSurface(mSurface);
        }
        if (m_surfaceView != null) {
            impl.setSurfaceView(m_surfaceView);
        }
        if (mSurfaceHolder != null) {
            impl.setDisplay(mSurfaceHolder);
        }
        if (m_leftVolume >= 0) {
            impl.setVolume(m_leftVolume, m_rightVolume);
        }
        if (m_audioType >= 0) {
            impl.setAudioStreamType(m_audioType);
        }
        if (m_scalingMode >= 0) {
            impl.setVideoScalingMode(m_scalingMode);
        }
        if (m_looping >= 0) {
            impl.setLooping(m_looping > 0);
        }
        if (m_screenOn >= 0) {
            impl.setScreenOnWhilePlaying(m_screenOn > 0);
        }
        // Must be assigned before setDataSource(), which calls through mPlayerImpl.
        mPlayerImpl = impl;
        mParams = new Bundle();
        // Records the PlayerUtils.isNative result for this wrapper in a fresh bundle returned by
        // getParams.
        mParams.putBoolean("is_native", PlayerUtils.isNative(this));
        setDataSource();
    }

    @SuppressWarnings("ConstantConditions")
    protected void setDataSource() throws IOException {
        // A later source change drops size callbacks still pending from the previous source.
        if (mVideoSizeChanged == null) {
            mVideoSizeChanged = new DelayedActionController(0, 2, TimeUnit.SECONDS);
        } else {
            mVideoSizeChanged.clearTasks();
        }
        // Listeners get the path and start position before the inner player sees the source, even
        // when the path is null.
        mListeners.onSetDataSource(mDataSource, mSeekTo);
        if (mDataSource != null) {
            String scheme = Util.getUriScheme(mDataSource);
            // file sources are opened here and passed as a descriptor; other schemes go to the
            // inner player as a string.
            if (!TextUtils.isEmpty(scheme) && scheme.contentEquals("file")) {
                URI uri;
                try {
                    uri = new URI(mDataSource);
                } catch (URISyntaxException e) {
                    // The syntax error becomes an IOException without its cause.
                    throw new IOException();
                }
                RandomAccessFile file = null;
                boolean opened = false;
                try {
                    try {
                        // Opened read-only; the descriptor is handed over before opened is set, so
                        // a failure in either step takes the failure branch.
                        file = new RandomAccessFile(uri.getPath(), "r");
                        mPlayerImpl.setDataSource(file.getFD());
                        opened = true;
                    } finally {
                        //noinspection ThrowFromFinallyBlock
                        if (!opened) {
                            // the file could not be opened or used: close it, delete it and fail
                            if (file != null) {
                                FileUtil.closeSilent(file);
                                file = null;
                            }
                            File mediaFile = new File(uri);
                            mediaFile.delete();
                            // This exception replaces whatever the try block threw.
                            throw new IOException();
                        }
                    }
                } finally {
                    // Closes the file once its descriptor has been handed to the inner player.
                    if (file != null) {
                        FileUtil.closeSilent(file);
                    }
                }

            } else {
                mPlayerImpl.setDataSource(mDataSource);
                // mSeekTo is cleared only on this branch; the file branch keeps it.
                mSeekTo = UNDEFINED_PLAYBACK_POSITION;
            }
        }

    }

    public void setDataSourceAndSelect(String path, int seekToMsec, String audioLangs, String subtittleLangs) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        // Same as setDataSource(String) except that seekToMsec becomes the start position
        // listeners receive.
        mDataSource = path;
        mSeekTo = seekToMsec;
        if (mPlayerImpl != null) {
            setDataSource();
        }
    }

    public PlayerTrackInfo[] getTracks() throws IllegalStateException {
        // Returns an empty array, never null, so callers can iterate without a check.
        return new PlayerTrackInfo[0];
    }

    public int getBufferingTimeSecPerHour() {
        // A constant, independent of playback state.
        return 3600;
    }

    public void setSurfaceSize(int width, int height) throws IllegalStateException {
        // no-op, intentionally
    }

    public void onSurfaceChanged() throws IllegalStateException {
        // no-op, intentionally
    }

    public void onSurfaceChangePrepare() throws IllegalStateException {
        // no-op, intentionally
    }

    public void setPreviewMode() throws IllegalStateException {
        // no-op, intentionally
    }

    public void selectBandwidth(int mbps, int custom) throws IllegalStateException {
        // no-op, intentionally
    }

    public void selectLanguage(String lang) throws IllegalStateException {
        // no-op, intentionally
    }

    public void selectLanguage(String audioLang, String subLang) throws IllegalStateException {
        // no-op, intentionally
    }

    public void prepareSourceAsync() {
        // no-op, intentionally
    }

    public PlayerTrackInfo[] getSourceTracks(String path, String id) throws IllegalStateException {
        return new PlayerTrackInfo[0];
    }

    public void saveSourceToStorage(int position) throws IllegalArgumentException {
        // no-op, intentionally
    }

    /**
     * Get content authority system id
     *
     * @return system id, or null if not supported
     */
    public String getContentAuthoritySystemId() {
        return null;
    }

    public void setSourceOnPreparedListener(OnSourcePreparedListener onSourcePreparedListener) {
        mSourcePreparedListener = onSourcePreparedListener;
    }

    private void releasePlayer() {
        if (mPlayerImpl != null) {
            try {
                // Each step has its own try so a failing stop or reset does not skip release.
                if (isPlaying()) {
                    stop();
                }
            } catch (Throwable ex) {
                // empty
            }
            try {
                reset();
            } catch (Throwable ex) {
                // empty
            }
            try {
                // The wrapper's own release(), which also clears client listeners and shuts the
                // executor down.
                release();
            } catch (Throwable ex) {
                // empty
            }
            // Ensures the field is null even if release() threw before clearing it.
            mPlayerImpl = null;
        }
    }
}
