/*
 * Keeps the most recent 1024 log calls in memory as a ring buffer and renders them as text on
 * demand. Each level method timestamps its event and stores it in the next slot. Once the buffer
 * has wrapped, each new event overwrites the oldest. appendLogs writes a header, then walks the
 * slots from oldest to newest, formatting each as date, level prefix, tag, process id and message.
 * While the dump runs, a flag makes addEvent drop new events.
 */
package com.talnemex.utils.log;

import android.os.Process;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogWriter implements ILogEventsListener {
    /**
     * A power of two, 1024, so that masking with CAPACITY - 1 can replace the modulo.
     */
    private static final int CAPACITY = (int) Math.pow(2, 10);

    private static final String DATE_FORMAT_TEMPLATE_WITH_SECONDS = "MM-dd' 'HH:mm:ss.SSS";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, fixed to the US
     * locale and the default time zone.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_TEMPLATE_WITH_SECONDS, Locale.US);
            df.setTimeZone(TimeZone.getDefault());
            return df;
        }
    };

    private final String mPid;
    /**
     * One mutable Date is reused and reset for each formatted event, so no Date is allocated per
     * line.
     */
    private Date mDate;
    private int mCurrentIndex;

    private final LogEvent[] mEvents;

    /**
     * Equals 1023. For example, index 1025 & 1023 = 1.
     */
    private int mCapacityMask;
    private boolean mWriteLogsDisable;

    public LogWriter() {
        this.mDate = new Date();
        // Computed once as "(pid): " and appended after every tag.
        this.mPid = "(" + Process.myPid() + "): ";
        this.mEvents = new LogEvent[CAPACITY];
        this.mCapacityMask = CAPACITY - 1;
        // False for the current capacity; appendLogs later toggles this flag around a dump.
        this.mWriteLogsDisable = CAPACITY <= 0;
    }

    @Override
    public void d(String tag, String message) {
        addEvent(Log.DEBUG, tag, message);
    }

    @Override
    public void i(String tag, String message) {
        addEvent(Log.INFO, tag, message);
    }

    @Override
    public void e(String tag, String message) {
        addEvent(Log.ERROR, tag, message);
    }

    @Override
    public void v(String tag, String message) {
        addEvent(Log.VERBOSE, tag, message);
    }

    @Override
    public void w(String tag, String message) {
        addEvent(Log.WARN, tag, message);
    }

    public StringBuilder appendLogs(StringBuilder builder) {
        appendHeader(builder);
        // Events logged while this is true are dropped, not queued.
        mWriteLogsDisable = true;
        // mCurrentIndex is the next slot to write, which after a wrap holds the oldest event.
        // Example: after 1030 events the walk starts at slot 1030 & 1023 = 6 and ends at slot 5,
        // the newest.
        int i = mCurrentIndex;
        int end = mCurrentIndex + CAPACITY;
        LogEvent event;
        for (; i < end; i++) {
            event = mEvents[i & mCapacityMask];
            appendLogEvent(event, builder);
        }
        mWriteLogsDisable = false;
        return builder;
    }

    private StringBuilder appendLogEvent(final LogEvent event, StringBuilder builder) {
        // Slots never written stay null and are skipped, so a buffer that has not wrapped prints
        // only its real events.
        if (event != null) {
            mDate.setTime(event.timestamp);
            builder.append(DATE_FORMATTER.get().format(mDate)).append(" ");
            builder.append(getTypeString(event.type));
            builder.append(event.tag == null ? "NULL" : event.tag);
            builder.append(mPid);
            builder.append(event.message == null ? "NULL" : event.message).append("\n");
        }
        return builder;
    }

    private StringBuilder appendHeader(StringBuilder builder) {
        builder.append("\n\n===================================\n\n");
        builder.append("\n=============").append("Log Writer").append("============\n\n");
        return builder.append("\n===================================\n\n");
    }

    private synchronized void addEvent(int type, String tag, String message) {
        if (!mWriteLogsDisable) {
            final LogEvent event = new LogEvent(System.currentTimeMillis(), type, tag, message);
            // The counter keeps growing, and the mask maps it to 0..1023 even after the int wraps
            // negative, since MIN_VALUE & 1023 = 0 follows MAX_VALUE & 1023 = 1023.
            mEvents[mCurrentIndex++ & mCapacityMask] = event;
        }
    }

    private static String getTypeString(int type) {
        String str;
        switch (type) {
            case Log.VERBOSE:
                str = "V/";
                break;
            case Log.DEBUG:
                str = "D/";
                break;
            case Log.INFO:
                str = "I/";
                break;
            case Log.WARN:
                str = "W/";
                break;
            case Log.ERROR:
                str = "E/";
                break;
            default:
                // Any type outside the five android.util.Log levels gets this prefix.
                str = "WTF/";
                break;
        }
        return str;
    }

    /**
     * An immutable record of one call, captured when it is logged.
     */
    private static final class LogEvent {
        private final long timestamp;
        private final int type;
        private final String tag;
        private final String message;

        public LogEvent(long timestamp, int type, String tag, String message) {
            this.timestamp = timestamp;
            this.type = type;
            this.tag = tag;
            this.message = message;
        }

    }
}
