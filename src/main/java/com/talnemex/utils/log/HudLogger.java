/*
 * A SimpleLogger that sends every message to the on-screen debug HUD instead of the system log,
 * and drops the tag. Errors are drawn in red, and the other levels use the HUD's default colour.
 * Logging starts disabled.
 */
package com.talnemex.utils.log;

import android.graphics.Color;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.hud.HudDebug;

public final class HudLogger extends SimpleLogger {
    private static HudLogger sInstance;
    private boolean mEnabled = false;

    private HudLogger() {
    }

    public static HudLogger getInstance() {
        if (sInstance == null) {
            sInstance = new HudLogger();
        }
        return sInstance;
    }

    public void setEnabled(boolean isEnabled) {
        // Only an actual change invalidates LogTv's active loggers, so repeated calls with the
        // same value do no extra work.
        if (isEnabled != mEnabled) {
            mEnabled = isEnabled;
            LogTv.invalidateActiveLoggers();
        }
    }

    @Override
    protected boolean isLogEnabled() {
        return mEnabled;
    }

    @Override
    public void d(String tag, String message) {
        // The tag is not shown on the HUD.
        HudDebug.getInstance().log(0, message);
    }

    @Override
    public void i(String tag, String message) {
        HudDebug.getInstance().log(0, message);
    }

    @Override
    public void e(String tag, String message) {
        HudDebug.getInstance().log(0, Color.RED, message);
    }

    @Override
    public void v(String tag, String message) {
        HudDebug.getInstance().log(0, message);
    }

    @Override
    public void w(String tag, String message) {
        HudDebug.getInstance().log(0, message);
    }
}
