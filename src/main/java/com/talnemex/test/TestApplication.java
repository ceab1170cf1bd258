/*
 * Sets up the stream test app: it selects the native player type right after base initialization,
 * reports a fixed storefront name and does nothing with playback positions passed to
 * putPlaybackToStorage.
 */
package com.talnemex.test;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.PlayerUtils;

public class TestApplication extends ApplicationBase
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        PlayerUtils.setPlayerType(PlayerUtils.PLAYER_TYPE_NATIVE);
    }

    @Override
    public String getStoreFront()
    {
        return "MediaPlayerStreamTest";
    }

    @Override
    public void putPlaybackToStorage(final String sourceID, final int position, final int duration, final boolean offline)
    {
    }
}
