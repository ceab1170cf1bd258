/*
 * Storage helpers for Android: quiet stream closing, free, total and used byte counts for a path,
 * and lists of app storage directories. getStorageList starts from the app's external files
 * directories and takes the part of a listed directory below the primary external storage root as
 * a suffix. It appends that suffix to extra mount points found in /proc/mounts and in the
 * EXTERNAL_STORAGE and SECONDARY_STORAGE environment variables. Each candidate is created if
 * missing and kept only if writable or readable, as the caller asked, and checkPath keeps mount
 * points already covered by a listed directory from being added again.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class for work with files and folders
 */
public abstract class FileUtil {

    /**
     * Null is allowed and any Throwable from close is swallowed.
     */
    public static void closeSilent(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    @SuppressLint("NewApi")
    public static long getAvailableBytes(String path) {
        StatFs statFs = new StatFs(path);
        // Before API 18 the size is block count times block size, cast to long first so the
        // product cannot overflow int.
        return Build.VERSION.SDK_INT >= 18 ? statFs.getAvailableBytes() : (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

    /**
     * Method to calculate size of a file or directory.
     * Uses "du", falling back to walking the file tree if that fails.
     *
     * @param path Path to the directory.
     * @return Size in bytes.
     */
    public static long getUsedBytes(String path) {
        try {
            // du -k reports kilobytes and -s gives one total line for the path.
            Process process = Runtime.getRuntime().exec("du -ks " + path);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process
                    .getInputStream()));
            StringBuilder log = new StringBuilder();

            try {
                String line;
                do {
                    line = bufferedReader.readLine();
                    if (line != null) {
                        log.append(line).append("\n");
                    }
                } while (line != null);

                // Keeps only the text before the first tab, the size field: "2048\t/sdcard"
                // becomes "2048", giving 2048 * 1024 = 2097152 bytes. Output with no tab makes
                // setLength throw, and that, like a parse error, sends control to the tree walk in
                // the catch block.
                log.setLength(log.indexOf("\t"));
                return Long.parseLong(log.toString()) * 1024L;
            } finally {
                if (process != null) {
                    // Ends the du process whether parsing worked or not.
                    process.destroy();
                }
            }
        } catch (Exception e) {
            File dir = new File(path);
            return getUsedBytes(dir);
        }
    }

    /**
     * A missing file counts as 0, and so does a directory that cannot be listed; directories are
     * summed recursively.
     */
    private static long getUsedBytes(File file) {
        long size = 0L;
        if (file.exists()) {
            if (file.isDirectory()) {
                // listFiles gives null for a directory it cannot list, and that is counted as
                // empty.
                File[] children = file.listFiles();
                int count = children == null ? 0 : children.length;

                for (int i = 0; i < count; ++i) {
                    File f = children[i];
                    size += getUsedBytes(f);
                }
            } else {
                size += file.length();
            }
        }

        return size;
    }

    public static long getTotalBytes(String path) {
        StatFs statFs = new StatFs(path);
        return Build.VERSION.SDK_INT >= 18 ? statFs.getTotalBytes() : (long) statFs.getBlockCount() * statFs.getBlockSize();
    }

    public static List<String> getSystemStorageList(boolean onlyWritableLocations) {
        // Copy-on-write list, so iterating it while entries are added does not throw.
        List<String> res = new CopyOnWriteArrayList<>();
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(ApplicationBase.getInstance(), null);
        addRightDirectoriesToTheList(onlyWritableLocations, res, externalFilesDirs);

        // When no directory passed the access check, the first entry is still returned if present;
        // the list is empty only when there are no entries or the first is null.
        if (res.isEmpty() && externalFilesDirs.length > 0 && externalFilesDirs[0] != null) {
            res.add(externalFilesDirs[0].getAbsolutePath());
        }
        return res;
    }

    private static void addRightDirectoriesToTheList(boolean onlyWritableLocations, List<String> res, File[] externalFilesDirs) {
        for (File fileDir : externalFilesDirs) {
            // Only writable directories pass when onlyWritableLocations is set, else readable ones.
            if (fileDir != null && (onlyWritableLocations ? fileDir.canWrite()
                    : fileDir.canRead())) {
                res.add(fileDir.getAbsolutePath());
            }
        }
    }

    /**
     * Returns what follows path in the first listed entry that starts with it, or null if none
     * does. With isMountPoint the path is first cut to its first two segments: "/mnt/sdcard/extra"
     * splits into "", "mnt", "sdcard", "extra" and becomes "/mnt/sdcard". A path with fewer than
     * three tokens, such as "/sdcard", is returned as it is, and callers read that as already
     * covered.
     */
    private static String checkPath(List<String> res, String path, boolean isMountPoint) {
        if (isMountPoint) {
            StringBuilder sb = new StringBuilder();
            String[] token = path.split("/");
            if (token.length < 3) {
                return path;
            }
            for (int i = 0; i < 3 && i < token.length; i++) {
                sb.append(token[i]).append('/');
            }
            if (sb.length() > 0) sb.setLength(sb.length() - 1);
            path = sb.toString();
        }
        for (String str : res) {
            if (str.startsWith(path)) {
                return str.substring(path.length());
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    String fileToString(String fileName) {
        File file = new File(fileName);
        String text = "";
        long fLen = file.length();

        if (fLen >= 1 && fLen <= Integer.MAX_VALUE) {
            try (FileReader in = new FileReader(file)) {
                char[] cTxt = new char[(int) fLen];
                int rLen = in.read(cTxt);
                text = new String(cTxt, 0, rLen);
            } catch (Throwable ignored) {
            }
        }
        return text;
    }

    /**
     * Adds "<package>/files" to a path that does not already contain the package name, inserting a
     * slash if needed, so "/Android/data/" becomes "/Android/data/<package>/files"; null passes
     * through.
     */
    private static String checkPackageName(String path) {
        if (path != null) {
            final String packageName = ApplicationBase.getInstance().getPackageName();
            if (!path.contains(packageName)) {
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                path = path + packageName + "/files";
            }
        }
        return path;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static List<String> getStorageList(boolean onlyWritableLocations) {
        List<String> res = getSystemStorageList(onlyWritableLocations);
        String suffix;
        BufferedReader br = null;
        try {
            final File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // The suffix is what follows the external storage root in the first listed directory,
            // e.g. "/Android/data/<package>/files" for a root of "/storage/emulated/0".
            suffix = (externalStorageDirectory != null) ? checkPath(res, externalStorageDirectory.getAbsolutePath(), false) : null;
            if (suffix == null) {
                // If no listed directory lies under that root, the usual app-specific suffix is
                // built instead.
                suffix = checkPackageName("/Android/data/");
            }

            br = new BufferedReader(new FileReader("/proc/mounts"));

            String line;
            StringTokenizer tokens;
            String mount_point, fsys, device;
            // Each mounts line starts with device, mount point and file system type, separated by
            // spaces. A line with fewer than three fields throws, which ends the whole scan,
            // environment variables included, and leaves the entries found so far.
            while ((line = br.readLine()) != null) {
                tokens = new StringTokenizer(line, " ");
                device = tokens.nextToken();
                mount_point = tokens.nextToken();
                fsys = tokens.nextToken();
                // don't add the default mount path
                // it's already in the list.
                if (checkPath(res, mount_point, true) == null &&
                        // none of these may be fsys, but just to be sure
                        !device.equals("rootfs") && !device.equals("tmpfs") && !device.equals("dvpts") &&
                        !device.equals("proc") && !device.equals("sysfs") && !device.equals("none") &&
                        !fsys.equals("tmpfs") &&
                        !fsys.equals("rootfs") && !fsys.equals("romfs") && !fsys.equals("devpts") &&
                        !fsys.equals("sysfs") && !fsys.equals("proc") && !fsys.equals("cgroup") &&
                        !fsys.equals("debugfs") &&
                        line.contains("/dev/block/vold") && !line.contains("/mnt/secure") && !line.contains("/mnt/asec") &&
                        !line.contains("/mnt/obb") && !line.contains("/dev/mapper")) {
                    // Candidate app directory on this mount; mkdirs can fail without an exception,
                    // so the exists check below decides whether it is kept.
                    File testFile = new File(mount_point + suffix);
                    if (!testFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        testFile.mkdirs();
                    }
                    if (testFile.exists() && (onlyWritableLocations ? testFile.canWrite() : testFile.canRead())) {
                        String path = testFile.getAbsolutePath();
                        // The package directory is appended only if the suffix lacked the package
                        // name.
                        path = checkPackageName(path);
                        res.add(path);
                    }
                }
            }
            // EXTERNAL_STORAGE may hold several colon-separated paths; each gets the same suffix
            // and is skipped when checkPath reports it as covered.
            String externalStorage = System.getenv("EXTERNAL_STORAGE");
            if (!TextUtils.isEmpty(externalStorage)) {
                tokens = new StringTokenizer(externalStorage, ":");
                while (tokens.hasMoreTokens()) {
                    fsys = tokens.nextToken();
                    // don't add the default vold path
                    // it's already in the list.
                    if (checkPath(res, fsys, true) == null) {
                        File testFile = new File(fsys + suffix);
                        if (!testFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            testFile.mkdirs();
                        }
                        // isDirectory is checked only in the writable scan; the readable scan takes
                        // any readable path.
                        if (testFile.exists() && (onlyWritableLocations ? testFile.isDirectory() && testFile.canWrite() : testFile.canRead())) {
                            // The canonical path resolves symbolic links and "..", unlike the
                            // absolute paths added from the mounts scan.
                            res.add(testFile.getCanonicalPath());
                        }
                    }
                }
            }
            // SECONDARY_STORAGE is handled the same way as EXTERNAL_STORAGE.
            final String secondaryStorage = System.getenv("SECONDARY_STORAGE");
            if (!TextUtils.isEmpty(secondaryStorage)) {
                tokens = new StringTokenizer(secondaryStorage, ":");
                while (tokens.hasMoreTokens()) {
                    fsys = tokens.nextToken();
                    // don't add the default vold path
                    // it's already in the list.
                    if (checkPath(res, fsys, true) == null) {
                        File testFile = new File(fsys + suffix);
                        if (!testFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            testFile.mkdirs();
                        }
                        if (testFile.exists() && (onlyWritableLocations ? testFile.isDirectory() && testFile.canWrite() : testFile.canRead())) {
                            res.add(testFile.getCanonicalPath());
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Errors are only logged, and the list gathered up to that point is returned.
            th.printStackTrace();
        } finally {
            closeSilent(br);
        }
        return res;
    }
}
