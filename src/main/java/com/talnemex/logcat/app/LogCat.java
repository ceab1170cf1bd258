/*
 * Creates the log header once from the context and gives it to each new one-shot or continuous
 * builder. Each builder gets a starting capacity of 1024 * 800 = 819200 chars.
 */
package com.talnemex.logcat.app;

import android.content.Context;

import com.talnemex.utils.LogTv;

public class LogCat {
    private static final int DEFAULT_CAP = 1024 * 800;
    private final String mLogHeader;


    public LogCat(Context context) {
        mLogHeader= LogTv.createLogHeader(new StringBuilder(), context).toString();
    }

    public LogBuilder buildLog() {
        return new LogBuilder(DEFAULT_CAP, mLogHeader);
    }

    public ContinousLogBuilder startBuildLog(String filesPath) {
        return new ContinousLogBuilder(DEFAULT_CAP, mLogHeader, filesPath);
    }

}
