package com.talnemex.libtvmediaplayer;

import android.os.SystemClock;

import com.velsarix.MediaPlayerNativeCommon;
import com.velsarix.MediaPlayerNativeException;
import com.talnemex.baselib.app.BugsnagBase;
import com.talnemex.tv.player.PlayerQOS;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.tv.player.TalneMexMediaPlayer;

/**
 * Report of one playback on the native player: source, player type, start-up time, video size,
 * bandwidth switches, buffering, the latest QOS and the errors. send() hands it to Bugsnag and
 * starts a new one; a player that was never prepared and had no error sends nothing.
 */
class TalneMexMediaPlayerReport {
    private String mDataSource;
    private long mInitTime;
    private long mPreparedTime;
    private int mPlayerType;
    private int mWidth;
    private int mHeight;
    private int mBandwidth;
    private int mBandwidthSwitches;
    private int mBufferings;
    private PlayerQOS mQOS;
    private final StringBuilder mErrors = new StringBuilder();

    TalneMexMediaPlayerReport() {
        init();
    }

    /**
     * Starts a new report; called for each new native player.
     */
    void init() {
        mInitTime = SystemClock.elapsedRealtime();
        mPreparedTime = 0;
        mPlayerType = -1;
        mWidth = 0;
        mHeight = 0;
        mBandwidth = 0;
        mBandwidthSwitches = 0;
        mBufferings = 0;
        mQOS = null;
        mErrors.setLength(0);
    }

    void setDataSource(String dataSource) {
        mDataSource = dataSource;
    }

    void onPrepared(TalneMexMediaPlayerNative player) {
        mPreparedTime = SystemClock.elapsedRealtime();
        if (player != null) {
            mPlayerType = player.getPlayerType();
        }
    }

    void onVideoSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    void onInfo(int what, int extra) {
        if (what == MediaPlayerNativeCommon.MEDIA_INFO_BANDWIDTH_PLAYBACK) {
            if (mBandwidth != 0 && mBandwidth != extra) {
                mBandwidthSwitches++;
            }
            mBandwidth = extra;
        } else if (what == TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mBufferings++;
        }
    }

    void onNotify(PlayerQOS qos) {
        if (mQOS == null) {
            mQOS = new PlayerQOS();
        }
        mQOS.set(qos);
    }

    void onError(int what, int extra, StringBuilder msg) {
        mErrors.append(what).append(':').append(extra).append(' ').append(msg).append('\n');
    }

    /**
     * Sends the report when reporting is on (LibraryInit checks PlayerUtils.isNeedReport). The QOS
     * part is sent on its own when the server's QOS threshold is set and reached; that setting is
     * the consent, so it is forced.
     */
    void send() {
        if (mPreparedTime == 0 && mErrors.length() == 0) {
            return;
        }
        String report = describe();
        if (mQOS != null && PlayerUtils.isQOSEnabled() && PlayerUtils.isQOSEnabled(mQOS.mBufferingTimeSec)) {
            LibraryInit.bugsnagNotify(MediaPlayerNativeException.qos(), report, BugsnagBase.Severity.INFO, true);
        }
        LibraryInit.bugsnagNotify(MediaPlayerNativeException.report(), report, BugsnagBase.Severity.INFO);
        init();
    }

    /**
     * The QOS text, or "" when the player sent none.
     */
    @Override
    public String toString() {
        return mQOS != null ? mQOS.toString() : "";
    }

    private String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("url: ").append(mDataSource);
        sb.append("\n player type: ").append(mPlayerType);
        if (mPreparedTime > 0) {
            sb.append("\n prepared in: ").append(mPreparedTime - mInitTime).append(" ms");
            sb.append("\n played: ").append(SystemClock.elapsedRealtime() - mPreparedTime).append(" ms");
        }
        sb.append("\n video: ").append(mWidth).append('x').append(mHeight);
        sb.append("\n bandwidth: ").append(mBandwidth).append(", switches: ").append(mBandwidthSwitches);
        sb.append("\n bufferings: ").append(mBufferings);
        if (mQOS != null) {
            sb.append("\n[QOS]\n").append(mQOS);
        }
        if (mErrors.length() > 0) {
            sb.append("\n[ERRORS]\n").append(mErrors);
        }
        return sb.toString();
    }
}
