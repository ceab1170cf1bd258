package com.talnemex.logcat.app;

import com.talnemex.utils.LogTv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads the app's logcat buffers and the system properties through the shell tools, and writes a
 * collected log as a zip. Where a tool is missing nothing is appended.
 */
public class LogCatUtil {
    private static final String[] CMD_LOGCAT_MAIN = new String[] { "logcat", "-d", "-v", "time", "-b", "main" };
    private static final String[] CMD_LOGCAT_SYSTEM = new String[] { "logcat", "-d", "-v", "time", "-b", "system" };
    private static final String[] CMD_LOGCAT_CLEAR = new String[] { "logcat", "-c" };
    private static final String[] CMD_GETPROP = new String[] { "getprop" };
    /** The name of the log inside the zip. */
    private static final String ZIP_ENTRY = "logcat.txt";

    public static void getLogCatMain(StringBuilder sb) {
        LogTv.readProcess(sb, CMD_LOGCAT_MAIN);
    }

    public static void getLogCatSys(StringBuilder sb) {
        LogTv.readProcess(sb, CMD_LOGCAT_SYSTEM);
    }

    public static void clearLogCat() {
        LogTv.readProcess(null, CMD_LOGCAT_CLEAR);
    }

    public static void addProps(StringBuilder sb) {
        LogTv.readProcess(sb, CMD_GETPROP);
    }

    /**
     * Writes the log as one UTF-8 text entry of a zip file at path, replacing the file. Returns
     * false when it cannot be written.
     */
    public static boolean writeToFile(String path, StringBuilder log) {
        if (path == null || path.length() == 0 || log == null) {
            return false;
        }
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(path));
            zip.putNextEntry(new ZipEntry(ZIP_ENTRY));
            zip.write(log.toString().getBytes("UTF-8"));
            zip.closeEntry();
            return true;
        } catch (IOException e) {
            LogTv.e(LogCatUtil.class.getName(), e);
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
