/*
 * Builds a log report in one StringBuilder that starts with the header. Callers chain addProps,
 * addLogCatMain, addDivider and addLogCatSys in the order the sections should appear. commit
 * returns that same builder, not a copy.
 */
package com.talnemex.logcat.app;

import android.app.Activity;

public class LogBuilder {
    private final StringBuilder mBuilder;

    public LogBuilder(int capacity, String header) {
        this.mBuilder = new StringBuilder(capacity);
        this.mBuilder.append(header);
    }

    public LogBuilder addProps() {
        LogCatUtil.addProps(mBuilder);
        return this;
    }

    public LogBuilder addLogCatMain() {
        LogCatUtil.getLogCatMain(mBuilder);
        return this;
    }

    public LogBuilder addDivider() {
        mBuilder.append("\n===================================\n\n");
        return this;
    }

    public LogBuilder addLogCatSys() {
        LogCatUtil.getLogCatSys(mBuilder);
        return this;
    }

    public StringBuilder commit() {
        return mBuilder;
    }

    public boolean commitAndSend(Activity activity) {
        StringBuilder res = commit();
        return LogSender.sendLog(activity, res);
    }
}
