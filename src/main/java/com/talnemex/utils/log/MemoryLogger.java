package com.talnemex.utils.log;

import com.talnemex.utils.LogTv;

/**
 * Keeps the latest log lines in memory in a {@link LogWriter}, so they can be attached to a
 * report. Lines are kept only while the LogTv enabled preference is on.
 */
public class MemoryLogger implements ILogger {
    private static MemoryLogger sInstance;
    private final LogWriter mLogWriter = new LogWriter();

    private MemoryLogger() {
    }

    public static MemoryLogger getInstance() {
        if (sInstance == null) {
            sInstance = new MemoryLogger();
        }
        return sInstance;
    }

    public LogWriter getLogWriter() {
        return mLogWriter;
    }

    @Override
    public ILogEventsListener getEventsListener() {
        return LogTv.isLogEnabled() ? mLogWriter : null;
    }
}
