package com.talnemex.utils.log;

/**
 * A logger that is its own listener, offered to LogTv only while {@link #isLogEnabled()} is true.
 */
public abstract class SimpleLogger implements ILogger, ILogEventsListener {

    protected abstract boolean isLogEnabled();

    @Override
    public ILogEventsListener getEventsListener() {
        return isLogEnabled() ? this : null;
    }
}
