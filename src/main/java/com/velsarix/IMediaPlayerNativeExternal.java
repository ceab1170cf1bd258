/*
 * Contract a host implements to supply the player type, storages, display size and flags, and to
 * receive log lines and QOS statistics.
 */
package com.velsarix;

import android.graphics.Point;

public interface IMediaPlayerNativeExternal {

    int getPlayerType();
    Object[] storages();
    Point displaySize();
    boolean isLogEnable();
    boolean isPreview();
    boolean isAdaptiveIgnore();
    void OnLog(int level, String tag, String line);
    void OnStatistic(MediaPlayerNativeStatistic.QOSStatistic qos);
}
