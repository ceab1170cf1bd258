package com.talnemex.utils.log;

/**
 * A logger registered in LogTv. LogTv asks it for its listener on registration and on every
 * LogTv.invalidateActiveLoggers().
 */
public interface ILogger {
    /**
     * @return the listener to receive log lines, or null while this logger is off
     */
    ILogEventsListener getEventsListener();
}
