package com.talnemex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A set of methods to format and parse dates in method used by the server */
public class DateFormatHelper {

    /** Default format of date and time received from the server*/
    public static final String DATE_FORMAT_TEMPLATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** Format of date and time received from the server. "Z" is used in millisecond format  */
    public static final String DATE_FORMAT_TEMPLATE_WITH_SECONDS_AND_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** Format of date and time received from the server. "+0000" is used in millisecond format  */
    public static final String DATE_FORMAT_TEMPLATE_WITH_SECONDS = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** Format of date and time received from the server*/
    public static final String DATE_FORMAT_TEMPLATE_DAYS = "yyyy-MM-dd";

    /** Length of a date string formatted with DATE_FORMAT_TEMPLATE */
    public static final int DATE_FORMAT_TEMPLATE_LENGTH = 20;
    /** Length of a date string formatted with DATE_FORMAT_TEMPLATE_WITH_SECONDS_AND_Z */
    public static final int DATE_FORMAT_TEMPLATE_WITH_SECONDS_AND_Z_LENGTH = 24;

    /**
     * This is the instant the class was loaded. parseDateString(String) returns it for null or
     * empty input.
     */
    public static final Date EMPTY_DATE = new Date();

    private final static String TAG = DateFormatHelper.class.getCanonicalName();

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. All formatters
     * work in UTC with Locale.US, so results do not depend on device settings.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_TEMPLATE, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };

    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER_WITH_SECONDS = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_TEMPLATE_WITH_SECONDS, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };


    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER_WITH_Z_AND_SECONDS = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_TEMPLATE_WITH_SECONDS_AND_Z, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };

    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER_DAYS = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_TEMPLATE_DAYS, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };

    /**
     * Returns null instead of throwing when parsing fails, so a malformed string yields null even
     * when a default value was given.
     */
    private static Date safeParseWithTemplate(final ThreadLocal<SimpleDateFormat> template, final String date) {
        Date res = null;
        try {
            res = template.get().parse(date);
        } catch (Exception ex){
            LogTv.d(TAG, ex);
        }
        return res;
    }

    /**
     * Formats the date in server format:
     * yyyy-MM-dd'T'HH:mm:ss'Z'
     *
     * @param day to format
     * @return formatted date string
     */
    public static String formatDateString(Date day){
        return DATE_FORMATTER.get().format(day);
    }

    /**
     * Formats the date in server format:
     * yyyy-MM-dd'T'HH:mm:ss'Z'
     *
     * @param milliseconds milliseconds since January 1, 1970, 00:00:00 GMT of the wanted day
     * @return formatted date string
     */
    public static String formatDateString(long milliseconds){
        Date date = new Date(milliseconds);
        return formatDateString(date);
    }

    /**
     * Parses the date from string. The supported format is:
     * yyyy-MM-dd'T'HH:mm:ss'Z'
     * or
     * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * or
     * yyyy-MM-dd'T'HH:mm:ss.SSSZ
     * or
     * yyyy-MM-dd
     *
     * @param date The date in string to parse
     * @param defaultValue The value to return if the string is null or empty
     * @return The date parsed from the string, or null if the parsing fails.
     */
    public static Date parseDateString(String date, Date defaultValue) {
        Date res = defaultValue;
        if (date != null) {
            final int len = date.length();
            if (len != 0) {
                // The format is chosen by length alone. 10 chars is a day, 24 is milliseconds with
                // a literal Z, and 20 is seconds with Z. Any other length, e.g. 28 chars as in
                // 2020-01-01T00:00:00.000+0000, goes to the numeric-offset format.
                if (len == DATE_FORMAT_TEMPLATE_DAYS.length()) {
                    res = safeParseWithTemplate(DATE_FORMATTER_DAYS, date);
                } else if (len == DATE_FORMAT_TEMPLATE_WITH_SECONDS_AND_Z_LENGTH) {
                    res = safeParseWithTemplate(DATE_FORMATTER_WITH_Z_AND_SECONDS, date);
                } else if (len == DATE_FORMAT_TEMPLATE_LENGTH) {
                    res = safeParseWithTemplate(DATE_FORMATTER, date);
                } else {
                    res = safeParseWithTemplate(DATE_FORMATTER_WITH_SECONDS, date);
                }
            }
        }
        return res;
    }

    public static Date parseDateString(String date) {
        return parseDateString(date, EMPTY_DATE);
    }

    private static final long MS_IN_15_MINS = 15 * 60 * 1000l;

    /**
     * Truncates to a multiple of 900000 ms, e.g. 1000000 becomes 900000. For negative values,
     * integer division rounds toward zero, i.e. upward.
     */
    public static long roundTo15Mins(long ms) {
        return (ms / MS_IN_15_MINS) * MS_IN_15_MINS;
    }
}
