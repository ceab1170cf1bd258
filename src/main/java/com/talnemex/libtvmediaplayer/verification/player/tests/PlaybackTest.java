/*
 * Plays each video bundle in turn with one player type and scores each playback. run() is entered
 * again once per video. Each time it files the previous video's PlaybackResult, picks the next
 * bundle, asks the manager to play it and posts itself again after VIDEO_TIMEOUT_MS with a
 * watchdog. While a video plays, onStart, onError and update fill in the current result. They
 * share mResult and mVideoNum with run() under mLock. When the list is used up, the player is
 * released and onEnd passes control back to the manager.
 */
package com.talnemex.libtvmediaplayer.verification.player.tests;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.libtvmediaplayer.verification.player.Manager;
import com.talnemex.libtvmediaplayer.verification.player.Scenarios;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

public class PlaybackTest extends BaseTest {
    private static final long VIDEO_TIMEOUT_MS = 15 * 1000;
    /**
     * The watchdog limit is 5 s longer than the 15 s video timeout, i.e. 20000 ms.
     */
    private static final long WATCHDOG_PLAYBACK = VIDEO_TIMEOUT_MS + 5 * 1000;
    private int mPlayerType = 0;
    private int mVideoNum = 0;
    private List<Bundle> mVideos = null;
    private PlaybackResult mResult = null;
    private final Object mLock = new Object();
    /**
     * A playback passes only if its mean frame rate is at least this value.
     */
    private static final int SURFACE_MINIMUM_FPS = 8;

    private class PlaybackError {
        public int mWhat = 0;
        public int mExtra = 0;

        PlaybackError(int what, int extra) {
            mWhat = what;
            mExtra = extra;
        }

        public String toString() {
            return mWhat + ":" + mExtra;
        }
    }

    private class PlaybackResult extends Result {
        public ArrayList<PlaybackError> mErrors = new ArrayList<PlaybackError>();
        public ArrayList<Integer> mFPS = new ArrayList<Integer>();
        public boolean mPrepared = false;
        public int mMeanFps = 0;
        public boolean mVodDuration = false;
        public boolean mVodPosition = false;
        public String mDescripion;

        PlaybackResult(String description) {
            mDescripion = description;
        }

        /**
         * A playback passes only with no errors, a prepare callback, a mean of at least 8 fps, and
         * both VOD checks true; setLive sets both checks for live streams.
         */
        public boolean isPassed() {
            return mErrors.isEmpty() && mPrepared && haveHighFps()
                    && mVodDuration && mVodPosition;
        }

        /**
         * Example: description "A", one error 1:-5, prepared, 24 fps and live gives "[A](e:1:-5)
         * p:1,f:24,d:1,p:1".
         */
        public String toString() {
            StringBuilder result = new StringBuilder();
            if (!TextUtils.isEmpty(mDescripion))
                result.append("[" + mDescripion + "]");

            if (!mErrors.isEmpty()) {
                for (PlaybackError r : mErrors) {
                    result.append("(e:").append(r.toString()).append(")");
                }
            }
            result.append(" ");
            result.append("p:").append(Integer.toString(mPrepared ? 1 : 0)).append(",");
            result.append("f:").append(mMeanFps).append(",");
            result.append("d:").append(Integer.toString(mVodDuration ? 1 : 0)).append(",");
            result.append("p:").append(Integer.toString(mVodPosition ? 1 : 0));
            return result.toString();
        }

        private boolean haveHighFps() {
            return mMeanFps >= SURFACE_MINIMUM_FPS;
        }

        void setLive() {
            mVodDuration = true;
            mVodPosition = true;
        }
    }

    public PlaybackTest(Manager manager, List<Bundle> videos, int playerType) {
        super(manager, "[Playback Test] " + PlayerUtils.getPlayerName(playerType));
        mVideos = videos;
        mPlayerType = playerType;
    }

    @Override
    public void run() {
        synchronized (mLock) {
            // First files the result of the video started by the previous run, so each started
            // video yields one entry.
            if (mResult != null) {
                mResults.add(mResult);
                mResult = null;
            }

            // Ending releases the player and resets mVideoNum to 0 before onEnd moves the manager
            // to the next test.
            if (isCompleted() || mVideoNum >= mVideos.size()) {
                manager().releasePlayer(false);
                mVideoNum = 0;
                onEnd();
                return;
            }

            // Progress counts the videos already used, e.g. index 2 of 4 videos reports 50.
            onProgress(mVideoNum * 100 / mVideos.size());

            if (mPlayerType != PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM) {
                // non-system player starts from the first HTTP link
                if (mVideoNum == 0) {
                    for (Bundle bundle : mVideos) {
                        if (bundle.getString("url").contains("http://")) {
                            mVideoNum = mVideos.indexOf(bundle);
                            break;
                        }
                    }
                }
            } else {// system player skips videos of type 1
                // A DASH bundle is skipped by advancing the index and posting run again instead of
                // playing it; that run then checks the following bundle.
                if (mVideoNum < mVideos.size()
                        && mVideos.get(mVideoNum).getInt("type") == Scenarios.Stream.TYPE_DASH) {
                    mVideoNum++;
                    manager().mWorker.post(this);
                    return;
                }
            }

            PlayerUtils.setPlayerType(mPlayerType);

            Bundle video = mVideos.get(mVideoNum);

            mResult = new PlaybackResult((String) video.get("description"));
            // Advanced before playback starts, so the next run moves on even if this video never
            // reports back.
            mVideoNum++;

            manager().postVideoPlay(video, this);
            // Schedules the next run after VIDEO_TIMEOUT_MS, which files this video's result;
            // WATCHDOG_PLAYBACK is passed as the longer watchdog limit.
            manager().mWorker.postDelayedWithWatchDog(this, VIDEO_TIMEOUT_MS, this,
                    WATCHDOG_PLAYBACK);
        }
    }

    @Override
    public boolean onError(int what, int extra) {
        super.onError(what, extra);
        LogTv.e(this, "onError: " + getName() + " what=" + what + " extra=" + extra);
        synchronized (mLock) {
            // Errors that arrive between videos, while mResult is null, are only logged.
            if (mResult != null) {
                mResult.mErrors.add(new PlaybackError(what, extra));
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        synchronized (mLock) {
            if (mResult != null) {
                mResult.mPrepared = true;
            }
        }
        manager().postTestProgress(this);
    }

    @Override
    public void update() {
        synchronized (mLock) {
            if (mResult != null) {
                Manager m = manager();
                boolean vod = m.isVOD();

                // Only one VOD check advances per call: duration first, then position on a later
                // call. A non-VOD stream sets both at once.
                if (!mResult.mVodDuration && vod) {
                    mResult.mVodDuration = m.getDuration() > 0;
                } else if (!mResult.mVodPosition && vod) {
                    mResult.mVodPosition = m.getCurrentPosition() > 0;
                } else if (!vod) {
                    mResult.setLive();
                }

                int fps = m.getFPS();
                // Readings of zero or below are dropped, so they don't lower the mean.
                if (fps > 0) {
                    mResult.mFPS.add(fps);
                }
                if (!mResult.mFPS.isEmpty()) {
                    int meanFPS = 0;
                    for (Integer fpsItem : mResult.mFPS) {
                        meanFPS += fpsItem;
                    }
                    // Integer mean of all samples so far, e.g. 24, 25 and 27 give 76/3 = 25.
                    meanFPS /= mResult.mFPS.size();
                    mResult.mMeanFps = meanFPS;
                }
            }
        }
    }
}
