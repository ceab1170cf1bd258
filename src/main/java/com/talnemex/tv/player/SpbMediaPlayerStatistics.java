package com.talnemex.tv.player;

import android.os.Bundle;
import android.os.SystemClock;

import com.talnemex.app.Analytics;
import com.talnemex.tv.states.ITalneMexMediaPlayerStatistics;
import com.talnemex.utils.Util;

/**
 * Sends playback analytics in the Playback category, labelled Rtsp or Http by the source scheme:
 * the start-up time (source set to first start) as a playback/start timing, the time actually
 * played (pauses excluded) as a playback/finish timing, and an error as a playback/finish action
 * labelled Fail rtsp or Fail http, with the error code as its value.
 */
public class SpbMediaPlayerStatistics implements ITalneMexMediaPlayerStatistics {

    private static final String SCHEME_RTSP = "rtsp";

    private Bundle mParams;
    private boolean mRtsp;
    /**
     * Time the source was requested, 0 when no playback is pending or running.
     */
    private long mRequestTime;
    private boolean mStarted;
    /**
     * Time the current run of playing started, 0 while paused or not started.
     */
    private long mPlayTime;
    private long mPlayedMs;

    @Override
    public synchronized void setParams(Bundle params) {
        mParams = params;
    }

    @Override
    public synchronized void onReset(IMediaPlayer player) {
        finish();
    }

    @Override
    public synchronized void onSetDataSource(IMediaPlayer player, String path, int seekTo) {
        finish();
        mRtsp = SCHEME_RTSP.equalsIgnoreCase(Util.getUriScheme(path));
        mRequestTime = SystemClock.elapsedRealtime();
    }

    @Override
    public synchronized void onPrepareAsync(IMediaPlayer player) {
        startRequest();
    }

    @Override
    public synchronized void onPrepare(IMediaPlayer player) {
        startRequest();
    }

    @Override
    public synchronized void onStart(IMediaPlayer player) {
        final long now = SystemClock.elapsedRealtime();
        if (!mStarted && mRequestTime != 0) {
            mStarted = true;
            Analytics.sendTiming(Analytics.CATEGORY_PLAYBACK, now - mRequestTime, Analytics.ACTION_PLAYBACK_START, getLabel());
        }
        if (mStarted && mPlayTime == 0) {
            mPlayTime = now;
        }
    }

    @Override
    public synchronized void onPause(IMediaPlayer player) {
        if (mPlayTime != 0) {
            mPlayedMs += SystemClock.elapsedRealtime() - mPlayTime;
            mPlayTime = 0;
        }
    }

    @Override
    public synchronized void onStop(IMediaPlayer player) {
        finish();
    }

    @Override
    public synchronized void onCompletion(IMediaPlayer player) {
        finish();
    }

    @Override
    public synchronized void onError(IMediaPlayer player, int what, int extra) {
        if (mRequestTime != 0) {
            Analytics.sendAction(Analytics.CATEGORY_PLAYBACK, Analytics.ACTION_PLAYBACK_FINISH,
                    mRtsp ? Analytics.SUBCATEGORY_FAIL_RTSP : Analytics.SUBCATEGORY_FAIL_HTTP, what);
        }
        finish();
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer player, int width, int height) {
        // not reported
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer player, int percent) {
        // not reported
    }

    @Override
    public void onInfo(IMediaPlayer player, int what, int extra) {
        // not reported
    }

    @Override
    public void onSeekComplete(IMediaPlayer player) {
        // not reported
    }

    /**
     * A prepare without a new source (after reset or stop) starts a new request for the same
     * source.
     */
    private void startRequest() {
        if (mRequestTime == 0) {
            mRequestTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Reports the played time of a started playback and ends the session.
     */
    private void finish() {
        if (mStarted) {
            onPause(null);
            Analytics.sendTiming(Analytics.CATEGORY_PLAYBACK, mPlayedMs, Analytics.ACTION_PLAYBACK_FINISH, getLabel());
        }
        mStarted = false;
        mRequestTime = 0;
        mPlayTime = 0;
        mPlayedMs = 0;
    }

    private String getLabel() {
        return mRtsp ? Analytics.SUBCATEGORY_RTSP : Analytics.SUBCATEGORY_HTTP;
    }
}
