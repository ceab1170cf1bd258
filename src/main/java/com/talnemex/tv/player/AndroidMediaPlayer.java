/*
 * Adapts the platform MediaPlayer to the app's IMediaPlayer interface. Each platform callback is
 * re-sent to the matching IMediaPlayer listener, with this adapter passed as the player. The
 * adapter also records the latest buffering percentage. A seek requested before playback can
 * honour it is held in mSeekTo. That seek is replayed by checkInitialSeek once start() has run, a
 * non-zero video size has been reported and the duration is positive. The replay seeks on a worker
 * thread and restarts playback after START_TO_PAUSE_TIMEOUT milliseconds.
 */
package com.talnemex.tv.player;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.view.SurfaceView;

import com.talnemex.utils.LogTv;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as every platform listener except timed text, which uses an inner adapter
 * because the text must be turned into a String.
 */
@SuppressLint("NewApi")
public class AndroidMediaPlayer extends MediaPlayer implements IMediaPlayer,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {

    /**
     * Pending seek position in milliseconds, or UNDEFINED_PLAYBACK_POSITION when none is waiting;
     * cleared by any seek that actually reaches the platform.
     */
    private int mSeekTo = UNDEFINED_PLAYBACK_POSITION;
    /**
     * Last percentage from onBufferingUpdate, reset to 0 on each onPrepared.
     */
    private int mCurrentBufferPercentage = 0;
    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;
    private IMediaPlayer.OnPreparedListener mPreparedListener;
    private IMediaPlayer.OnCompletionListener mCompletionListener;
    private IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener;
    private IMediaPlayer.OnErrorListener mErrorListener;
    private IMediaPlayer.OnInfoListener mInfoListener;
    private IMediaPlayer.OnTimedTextListener mOnTimedTextListener;

    /**
     * Set by start() and cleared by prepare, prepareAsync and stop; one of the three conditions in
     * isReadyForSeek.
     */
    private boolean mStreamStarted;
    /**
     * Set once any reported dimension is positive; prepare and stop do not clear it.
     */
    private boolean mIsVideoSizeChangeCalled;

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        // The platform only receives this adapter when a listener is given, so onVideoSizeChanged
        // runs only with mVideoSizeChangedListener set; the same pattern protects each callback
        // below.
        super.setOnVideoSizeChangedListener(null == listener ? null : this);
        mVideoSizeChangedListener = listener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(null == listener ? null : this);
        mPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(null == listener ? null : this);
        mCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        super.setOnSeekCompleteListener(null == listener ? null : this);
        mSeekCompleteListener = listener;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        super.setOnBufferingUpdateListener(null == listener ? null : this);
        mBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(null == listener ? null : this);
        mErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener(null == listener ? null : this);
        mInfoListener = listener;
    }

    public void setOnTimedTextListener(IMediaPlayer.OnTimedTextListener listener) {
        mOnTimedTextListener = listener;
        // Below Jelly Bean the listener is stored but never registered, so no timed text is
        // delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.setOnTimedTextListener(null == mOnTimedTextListener ? null : new MediaPlayer.OnTimedTextListener() {

                @Override
                public void onTimedText(MediaPlayer mp, TimedText text) {
                    // Timed-text events with null text are dropped instead of being forwarded.
                    if (null != text)
                        mOnTimedTextListener.onTimedText(AndroidMediaPlayer.this, text.getText());
                }
            });
        }
    }

    @Override
    public void setStatistic(boolean enable) {
    }

    @Override
    public String[] getStatistic() {
        return null;
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        // Example: seekTo(30000) before start() stores 30000, and the seek then happens in
        // checkInitialSeek.
        if (isReadyForSeek()) {
            seekToInternal(msec);
        } else {
            mSeekTo = msec;
        }
    }

    @Override
    public boolean setSurfaceView(SurfaceView surface) {
        // A null view detaches the display; this always reports success.
        setDisplay(surface == null ? null : surface.getHolder());
        return true;
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
        mStreamStarted = false;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
        mStreamStarted = false;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        mStreamStarted = true;
        // Replays a seek that was stored before playback began, if the video size is already
        // known.
        checkInitialSeek();
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        mStreamStarted = false;
    }

    @Override
    public int getBufferPercentage() {
        return mCurrentBufferPercentage;
    }

    @Override
    public boolean canPause() {
        // Pause and both seek directions are offered unless the platform reports a duration of -1.
        return super.getDuration() != -1;
    }

    @Override
    public boolean canSeekBackward() {
        return super.getDuration() != -1;
    }

    @Override
    public boolean canSeekForward() {
        return super.getDuration() != -1;
    }

    @Override
    public int getPlayerType() {
        return PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return mInfoListener.onInfo(this, what, extra);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return mErrorListener.onError(this, what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mCurrentBufferPercentage = percent;
        mBufferingUpdateListener.onBufferingUpdate(this, percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mSeekCompleteListener.onSeekComplete(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mCompletionListener.onCompletion(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Clears the buffering figure left over from a previous source before the listener reads
        // it.
        mCurrentBufferPercentage = 0;
        mPreparedListener.onPrepared(this);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
        if (width > 0 || height > 0) {
            mIsVideoSizeChangeCalled = true;
        }
        // The size report may arrive after start(), so the pending seek is retried here as well.
        checkInitialSeek();
    }

    /**
     * Performs a pending seek once a VOD stream has started and its video size is known,
     * then restarts playback after a short delay.
     */
    private boolean checkInitialSeek() {
        final boolean isReadyForSeek = isReadyForSeek();
        final int seekTo = mSeekTo;
        LogTv.d(this, "Check initial seek. isReadyForSeek - ", isReadyForSeek,
                ". seek to - ", seekTo);
        if (isReadyForSeek && seekTo != UNDEFINED_PLAYBACK_POSITION) {
            // Cleared before the task is queued, so a later size change or start() cannot trigger
            // the same seek a second time.
            mSeekTo = UNDEFINED_PLAYBACK_POSITION;
            // Each replayed seek uses its own one-thread executor, so the restart always runs
            // after the seek call on that thread.
            final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
            exec.submit(new Runnable() {

                @Override
                public void run() {
                    seekToInternal(seekTo);
                    exec.schedule(new Runnable() {

                        @Override
                        public void run() {
                            // Calls the platform start directly, so the override does not run
                            // checkInitialSeek again.
                            startInternal();
                        }
                    }, START_TO_PAUSE_TIMEOUT, TimeUnit.MILLISECONDS);
                    // The delayed restart still runs; then the thread ends.
                    exec.shutdown();
                }
            });

            return true;
        }

        return false;
    }

    private void startInternal() {
        super.start();
    }

    private void seekToInternal(int msec) {
        // A direct seek also cancels any seek that is still pending.
        mSeekTo = UNDEFINED_PLAYBACK_POSITION;
        super.seekTo(msec);
    }

    private boolean isReadyForSeek() {
        return mStreamStarted && mIsVideoSizeChangeCalled && isVod();
    }

    private boolean isVod() {
        // A duration of 0 or -1 counts as not VOD, so pending seeks stay queued for such streams.
        return getDuration() > 0;
    }

}
