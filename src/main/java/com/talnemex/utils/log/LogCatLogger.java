/*
 * SimpleLogger whose five level methods pass tag and message unchanged to android.util.Log at the
 * same level.
 */
package com.talnemex.utils.log;

import android.util.Log;

import com.talnemex.utils.LogTv;

/**
 * Writes to the system log while the LogTv enabled preference is on.
 */
public class LogCatLogger extends SimpleLogger {

    @Override
    protected boolean isLogEnabled() {
        // Read when LogTv asks for the listener, so switching the preference only takes effect at
        // that point.
        return LogTv.isLogEnabled();
    }

    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }
}
