package com.talnemex.libtvmediaplayer;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.velsarix.IMediaPlayerNativeExternal;
import com.velsarix.MediaPlayerNativeCommon;
import com.velsarix.MediaPlayerNativeStatistic;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.PlayerQOS;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * What the app tells the native engine: player type, storage folders, display size, log and
 * preview settings. The engine's QOS statistics are copied into mQOS and handed to its listeners.
 */
public class TalneMexMediaPlayerNativeInterface implements IMediaPlayerNativeExternal {
    final PlayerQOS mQOS = new PlayerQOS();
    /**
     * Null for a player made without an outer player, such as the storage service's.
     */
    private final TalneMexMediaPlayerNative mPlayer;

    public TalneMexMediaPlayerNativeInterface(TalneMexMediaPlayerNative player) {
        mPlayer = player;
    }

    /**
     * Maps the PlayerUtils type to the engine's numbering, where Android is 5, not 4. A player
     * without an outer player (storage) uses the DRM player type, as storage sources do.
     */
    @Override
    public int getPlayerType() {
        int type = mPlayer != null ? PlayerUtils.getPlayerType() : PlayerUtils.getDRMPlayerType();
        return type == PlayerUtils.PLAYER_TYPE_ANDROID ? MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_TYPE_ANDROID : type;
    }

    /**
     * Storage folders in the order of TalneMexMediaStorageService's storage numbers: internal, SD
     * (primary external) and external (secondary external); a missing one is null.
     */
    @Override
    public Object[] storages() {
        Context context = ApplicationBase.getInstance();
        File[] external = ContextCompat.getExternalFilesDirs(context, null);
        return new Object[] {
                storage(context.getFilesDir()),
                storage(external.length > 0 ? external[0] : null),
                storage(external.length > 1 ? external[1] : null)
        };
    }

    @Override
    public Point displaySize() {
        return Util.getDisplaySizeFromPreferences();
    }

    @Override
    public boolean isLogEnable() {
        return LogTv.isLogEnabled();
    }

    @Override
    public boolean isPreview() {
        return mPlayer != null && mPlayer.isPreview();
    }

    @Override
    public boolean isAdaptiveIgnore() {
        return PlayerUtils.isAdaptiveIgnore();
    }

    /**
     * level is an android.util.Log level.
     */
    @Override
    public void OnLog(int level, String tag, String line) {
        if (level >= Log.ERROR) {
            LogTv.e(tag, line);
        } else if (level == Log.WARN) {
            LogTv.w(tag, line);
        } else if (level == Log.INFO) {
            LogTv.i(tag, line);
        } else {
            LogTv.d(tag, line);
        }
    }

    @Override
    public void OnStatistic(MediaPlayerNativeStatistic.QOSStatistic qos) {
        if (qos == null) {
            return;
        }
        mQOS.mBufferLengthMsec = qos.mBufferLengthMsec;
        mQOS.mBufferLengthChunks = qos.mBufferLengthChunks;
        mQOS.mBufferLengthBytes = qos.mBufferLengthBytes;
        mQOS.mBufferLengthPercents = qos.mBufferLengthPercents;
        mQOS.mNetworkBandwidth = qos.mNetworkBandwidth;
        mQOS.mStreamBandwidth = qos.mStreamBandwidth;
        mQOS.mResolutionWidth = qos.mResolutionWidth;
        mQOS.mResolutionHeight = qos.mResolutionHeight;
        mQOS.mNetTotalTimeMs = qos.mNetTotalTimeMs;
        mQOS.mNetStartTransferTimeMs = qos.mNetStartTransferTimeMs;
        mQOS.mNetNameLookupTimeMs = qos.mNetNameLookupTimeMs;
        mQOS.mNetConnectTimeMs = qos.mNetConnectTimeMs;
        mQOS.mNetDownloadBytes = qos.mNetDownloadBytes;
        mQOS.mNetStatusCode = qos.mNetStatusCode;
        mQOS.mNetworkState = qos.mNetworkState;
        mQOS.mRequestType = qos.mRequestType;
        mQOS.mDRMType = qos.mDRMType;
        mQOS.mFPS = qos.mFPS;
        mQOS.mBufferingTimeSec = qos.mBufferingTimeSec;
        mQOS.mNetLocalIP = qos.mNetLocalIP;
        mQOS.mNetPrimaryIP = qos.mNetPrimaryIP;

        ArrayList<PlayerQOS.IMediaPlayerQOSListener> listeners = mQOS.getListeners();
        if (listeners != null) {
            // a copy, so a listener may add another while it is told
            for (PlayerQOS.IMediaPlayerQOSListener listener : new ArrayList<>(listeners)) {
                listener.onNotify(mQOS);
            }
        }
    }

    private static File storage(File dir) {
        return dir != null ? new File(dir, TalneMexMediaPlayerNative.STORAGE_TARGET_DIRECTORY) : null;
    }
}
