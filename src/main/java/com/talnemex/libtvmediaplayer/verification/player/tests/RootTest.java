/*
 * Checks through a native player instance whether the device reports root, and records one result
 * that passes when it does not. If creating the player throws, allowed stays true and the result
 * passes. onEnd is reached on every path, so a run after completion adds no result and just
 * advances the manager.
 */
package com.talnemex.libtvmediaplayer.verification.player.tests;

import com.velsarix.MediaPlayerNative;
import com.talnemex.libtvmediaplayer.verification.player.Manager;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;

public class RootTest extends BaseTest {
    private Result mResult = new Result();

    public RootTest(Manager manager) {
        super(manager, "[DRM Test]");
    }

    @Override
    public void run() {
        if (!isCompleted()) {
            onStart();
            PlayerUtils.setPlayerType(PlayerUtils.PLAYER_TYPE_NATIVE);

            MediaPlayerNative mp = null;
            boolean allowed = true;
            try {
                mp = new MediaPlayerNative();
                if (mp != null) {
                    allowed = !mp.isRoot();
                }
            } catch (Exception e) {
            } finally {
                if (mp != null) {
                    mp.release();
                }
            }
            mResult.mPassed = allowed;
            mResults.add(mResult);
            LogTv.i(this.getClass().getName(), getName() + "DRM allowed=" + allowed);
        }
        onEnd();
    }
}
