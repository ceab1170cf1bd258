package com.talnemex.utils.log;

/**
 * Receives every log line that LogTv fans out, one method per level.
 */
public interface ILogEventsListener {
    void d(String tag, String message);

    void i(String tag, String message);

    void e(String tag, String message);

    void v(String tag, String message);

    void w(String tag, String message);
}
