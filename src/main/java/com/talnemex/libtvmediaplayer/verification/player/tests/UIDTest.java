/*
 * Selects the native player type and checks that the application reports a content authority
 * system id. The id is logged and one result is added on the first run. onEnd follows either way,
 * so the manager moves on.
 */
package com.talnemex.libtvmediaplayer.verification.player.tests;

import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libtvmediaplayer.verification.player.Manager;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;

public class UIDTest extends BaseTest {
    private Result mResult = new Result();

    /**
     * Package-private, so only code in this package can create it.
     */
    UIDTest(Manager manager) {
        super(manager, "[Player UID Test]");
    }

    @Override
    public void run() {
        if (!isCompleted()) {
            onStart();
            PlayerUtils.setPlayerType(PlayerUtils.PLAYER_TYPE_NATIVE);
            ApplicationBase app = ApplicationBase.getInstance();
            String id = app.getContentAuthoritySystemId();
            LogTv.i(
                    this.getClass().getName(), getName() + " ContentAuthoritySystemId=" + id);

            // An empty id adds a failed result.
            mResult.mPassed = !TextUtils.isEmpty(id);
            mResults.add(mResult);
        }
        onEnd();
    }
}
