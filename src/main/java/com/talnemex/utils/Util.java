/*
 * Static helpers for an Android app: parsing numbers, durations and URLs; measuring the display
 * and the navigation bar; reading package version data and Google Play availability; showing HTML
 * text in a WebView; hashing strings; picking screen orientations; and building color filters and
 * color shades. Most methods are independent and stateless; the three color filters are created
 * lazily and kept in static fields. The display-size path tries device-specific cases first and
 * then falls back to API-level queries. The navigation bar checks compare real and usable display
 * metrics through hasSoftKeys. Many branches depend on the running API level, read from
 * Build.VERSION.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.view.animation.AnimatorProxy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.NameValuePair;

/**
 * Declared abstract and holding only static members, so it is used through static calls rather
 * than through instances.
 */
@SuppressLint("NewApi")
public abstract class Util {

    /**
     * Log tag used by getPhysicalDisplaySize; most other methods pass the same text as a literal
     * to LogTv.
     */
    private static final String TAG = "BaseLibUtil";

    /**
     * Scale factor shared by brighter and darker: darker multiplies each channel by 0.7, brighter
     * divides by it.
     */
    private static final float FACTOR = 0.7f;
    /**
     * Directory names created under the application cache directory by the two
     * createDefault*CacheDir methods.
     */
    private static final String PICASSO_CACHE = "picasso-cache";
    private static final String APICLIENT_CACHE = "apiclient-cache";

    /**
     * Lower and upper bounds, in bytes (5 MB and 50 MB), that calculateDiskCacheSize clamps its
     * estimate into.
     */
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * Preference key read by getDisplaySizeFromPreferences for the stored height; DISPLAY_WIDTH
     * below is its width counterpart.
     */
    public static final String DISPLAY_HEIGHT = "dispHv2";

    public static final String DISPLAY_WIDTH = "dispWv2";

    @SuppressLint("NewApi")
    public static int getActionMasked(MotionEvent event) {
        // Masking with ACTION_MASK keeps the action and drops the pointer index bits.
        if (ApiHelper.HAS_GET_ACTION_MASKED) {
            return event.getActionMasked();
        } else {
            //Simple compatible version, works fine for common actions, but may differ if other than one pointer takes part in collection
            return event.getAction() & MotionEvent.ACTION_MASK;
        }
    }

    /**
     * Returns true only when the view is non-null and ApiHelper reports support, so callers can
     * tell whether the flag was actually applied.
     */
    public static boolean setFitsSystemWindows(View view, boolean fitsSystemWindows) {
        boolean result = false;
        if (view != null && ApiHelper.HAS_SET_FITS_SYSTEM_WINDOW) {
            view.setFitsSystemWindows(fitsSystemWindows);
            result = true;
        }
        return result;
    }

    /**
     * Keys and values share the single type parameter T, so only maps whose key and value types
     * match can be passed; a null map counts as empty.
     */
    public static <T> boolean isEmpty(Map<T, T> m) {
        return m == null || m.isEmpty();
    }

    public static <T> boolean isEmpty(Collection<T> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Adds half the denominator before integer division so the quotient rounds to the nearest
     * value for positive inputs: 7/2 gives (1+7)/2 = 4, 5/3 gives (1+5)/3 = 2.
     */
    public static int divRound(int numerator, int denominator) {
        return ((denominator >> 1) + numerator) / denominator;
    }

    /**
     * Returns a new array holding every element not equal to val, in the original order; all
     * occurrences are removed, not only the first, and the input array is left unchanged.
     */
    public static String[] removeFromArray(String[] array, String val) {
        List<String> list = new ArrayList<String>(array.length);
        for (String curVal: array)
            if (!curVal.equals(val))
                list.add(curVal);
        return list.toArray(new String[list.size()]);
    }

    /**
     * Linear scan returning the index of the first element equal to val, or -1 when none matches.
     */
    public static int findInArray(String[] array, String val) {
        int i = 0;
        for (String curVal: array) {
            if (curVal.equals(val)) return i;
            i++;
        }
        return -1;
    }

    /**
     * A null or empty string returns defaultValue without logging; a malformed string such as
     * "12a" is logged and also returns defaultValue.
     */
    public static int parseInt(String str, int defaultValue) {
        int res = defaultValue;
        if (!TextUtils.isEmpty(str))
            try {
                res = Integer.parseInt(str);
            }
            catch (NumberFormatException e) {
                LogTv.e("BaseLibUtil", e);
            }
        return res;
    }

    /**
     * Same contract as parseInt: empty input quietly gives defaultValue, unparsable input is
     * logged and gives defaultValue.
     */
    public static float parseFloat(String str, float defaultValue) {
        float res = defaultValue;
        if (!TextUtils.isEmpty(str))
            try {
                res = Float.parseFloat(str);
            }
            catch (NumberFormatException e) {
                LogTv.e("BaseLibUtil", e);
            }
        return res;
    }

    /**
     * Convert duration string in format HH:MM:SS.mmmm to milliseconds
     * @param text duration string containing number of hours, minutes, seconds
     *             (only seconds part required) and optional number of milliseconds
     * @param defaultValue default value
     * @return number of milliseconds.
     */
    public static int parseDuration(String text, int defaultValue) {
        int result = defaultValue;
        if (!TextUtils.isEmpty(text)) {
            try {
                String[] time = text.split(":");
                int duration = 0;
                int mult = 1000;
                // Walks the fields from right to left, multiplying the unit by 60 at each step:
                // "01:02:03.500" splits into three parts; 3 s plus 500 ms give 3500, then 2 *
                // 60000 = 120000, then 1 * 3600000, for a total of 3723500.
                for (int i = time.length - 1; i >= 0; i--) {
                    int dot;
                    // Only the last field may carry a fraction, and the dot must come after at
                    // least one digit. The digits after the dot are added as a whole number of
                    // milliseconds, so "3.5" adds 5 ms, not 500.
                    if (i + 1 == time.length && (dot = time[i].indexOf('.')) > 0) {
                        duration += parseInt(time[i].substring(0, dot), 0) * mult;
                        duration += parseInt(time[i].substring(dot + 1), 0);
                    } else {
                        // Each field goes through parseInt with a default of 0, so a malformed
                        // field such as "xx" adds nothing instead of failing the whole parse.
                        duration += parseInt(time[i], 0) * mult;
                    }
                    mult *= 60;
                }
                result = duration;
            } catch (Exception e) {
                LogTv.e("BaseLibUtil", e);
            }
        }
        return result;
    }

    /**
     * Formats seconds as elapsed time using the platform rules: 125 gives "02:05" and 3723 gives
     * "1:02:03".
     */
    public static String getDuration(final int durationSec) {
        return DateUtils.formatElapsedTime(durationSec);
    }

    public static String convertUrl(final URL baseUrl, String localUrl) {
        if (!TextUtils.isEmpty(localUrl)) {
            if (!localUrl.startsWith("http://") && !localUrl.startsWith("rtsp://")) {
                try {
                    localUrl = new URL(baseUrl, localUrl).toString();
                } catch (final MalformedURLException e) {
                    e.printStackTrace();
                    LogTv.e("StringUtils", "convert url('" + localUrl + "') failed:" + e);
                } catch (final Throwable t) {
                    t.printStackTrace();
                    LogTv.e("StringUtils", "convert url('" + localUrl + "') failed:" + t);
                    localUrl = null;
                }
            }
        }
        return localUrl;
    }

    /**
     * Spaces are replaced by underscores before encoding, so "a b/c" becomes "a_b%2Fc". A null
     * input raises inside the try block and returns null.
     */
    public static String urlEncode(String url) {
        try {
            url = URLEncoder.encode(url.replace(' ', '_'), "UTF-8");
        } catch (Throwable e) {
            LogTv.e("BaseLibUtil", e);
            url = null;
        }
        return url;
    }

    /**
     * Uses the device default locale, so the result for the same input can differ between locales,
     * for example with the Turkish dotless i.
     */
    public static String safeToLowerCase(final String value) {
        return value != null ? value.toLowerCase(Locale.getDefault()) : null;
    }

    /**
     * Add several actions to intent filter
     * @param filter Intent filter to update
     * @param params actions to add
     * @return result filter
     */
    public static IntentFilter addActions(IntentFilter filter, String... params) {
        // Null filter or null params leave the filter untouched; the same filter instance is
        // returned so that calls can be chained.
        if (filter != null && params != null) {
            for (String action : params) {
                filter.addAction(action);
            }
        }
        return filter;
    }

    /**
     * Uses a different test for each API range. From 17 it checks that real and usable display
     * sizes match; from 14 it asks whether there is a permanent menu key; from 11 it treats any
     * device with telephony as having hardware keys. Older versions always return true.
     */
    public static boolean hasHardwareNavigationBar(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            return !hasSoftKeys((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        } else if (Build.VERSION.SDK_INT >= 14) {
            return ViewConfiguration.get(context).hasPermanentMenuKey();
        } else if (Build.VERSION.SDK_INT >= 11) {
            return isPhone(context);
        }
        return true;
    }

    /**
     * True only for devices without telephony running API 11 through 16.
     */
    public static boolean hasHoneycombBar(Context context) {
        return !isPhone(context) && (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 16);
    }

    /**
     * A device counts as a phone when TelephonyManager reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    public static boolean isPhone(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gets the soft buttons bar's height, if there is one, or 0 if there is not
     *
     * @param context The Context in which the query should be performed
     */
    public static int getSoftButtonsBarHeight(Context context) {
        // Height is the real display height minus the usable one: a real height of 1920 and a
        // usable height of 1776 give 144. Below API 14 the result is always 0.
        int result = 0;

        if (Build.VERSION.SDK_INT >= 14) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            int realHeight = usableHeight;
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(metrics);
                realHeight = metrics.heightPixels;
            }
            else {
                // Below API 17 the raw height comes from the non-public getRawHeight method via
                // reflection; if that fails, realHeight stays equal to usableHeight and the result
                // is 0.
                try {
                    Method getRawHeight = Display.class.getMethod("getRawHeight");
                    realHeight = (Integer) getRawHeight.invoke(display);
                }
                catch (Exception e) {
                    LogTv.e("BaseLibUtil", e);
                }
            }
            if (realHeight > usableHeight) {
                result = realHeight - usableHeight;
            }
        }

        return result;
    }


    /**
     * True when the real display is larger than the usable area in either dimension. Below API 17
     * both readings come from getMetrics, so they match and the method returns false.
     */
    private static boolean hasSoftKeys(WindowManager windowManager) {
        Display d = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= 17) {
            d.getRealMetrics(realDisplayMetrics);
        } else {
            d.getMetrics(realDisplayMetrics);
        }

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (realWidth - displayWidth) > 0 ||
                (realHeight - displayHeight) > 0;
    }

    /**
     * Get screen smallest with in dp
     * @param activity contains window manager (for real display metrics)
     * @return window width and height in 'dp' (the smallest one)
     */
    @SuppressLint("NewApi")
    private static float getSmallestWidthDp(Activity activity){

        // Below API 17 the usable metrics stand in for the real ones. Example: 1080x1920 px at
        // density 3 gives 360x640 dp, so 360 is returned.
        DisplayMetrics realMetrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= 17) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
        }

        float widthDp = realMetrics.widthPixels / realMetrics.density;
        float heightDp = realMetrics.heightPixels / realMetrics.density;

        return Math.min(widthDp, heightDp);  // min is width for portrait or height for landscape
    }

    /**
     * Get navigation bar side on small screens with soft keys
     * @param activity context. Contains window manager
     * @return 0 if navigation bar hidden, <0 if it is to he left and >0 if it is to the right
     */
    public static int getNavigationBarSideStatus(final Activity activity){
        int result = 0;

        // A smallest width under 600 dp is treated as a smartphone; only such devices with soft
        // keys get a nonzero result.
        boolean isSmartphone = !(getSmallestWidthDp(activity) >= 600);

        if(isSmartphone && hasSoftKeys(activity.getWindowManager())){
            // Only ROTATION_90 maps to 1; every other rotation, including ROTATION_0, maps to -1.
            // Tablets and devices without soft keys keep 0.
            switch(activity.getWindowManager().getDefaultDisplay().getRotation()){
                case Surface.ROTATION_90:
                    result = 1;
                    break;
                default:
                    result = -1;
                    break;
            }
        }


        return result;
    }

    /**
     * Get physical display size, taking into account devices that report
     * a resolution different from the real one.
     * @param context context for system service fetch for hardware detection
     * @param wm window manager
     * @return Point(<screen-width>, <screen-height>)
     */
    public static Point getPhysicalDisplaySize(Context context, WindowManager wm) {
        return getPhysicalDisplaySize(context, wm.getDefaultDisplay());
    }

    /**
     * Get physical display size, taking into account devices that report
     * a resolution different from the real one.
     * @param context context for system service fetch for hardware detection
     * @param display display from window manager
     * @return Point(<screen-width>, <screen-height>)
     */
    public static Point getPhysicalDisplaySize(Context context, Display display) {
        Point result;

        //noinspection deprecation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            // A Sony BRAVIA model declaring the panel feature returns a fixed 3840x2160; if the
            // feature is absent, the code falls through to the generic path.
            if ("Sony".equals(Build.MANUFACTURER) && Build.MODEL.startsWith("BRAVIA")) {
                // Special case for 4K TVs from Sony
                if (context.getPackageManager().hasSystemFeature("com.sony.dtv.hardware.panel.qfhd")) {
                    return new Point(3840, 2160); // 4K UHD
                }
            } else if ("NVIDIA".equals(Build.MANUFACTURER) && Build.MODEL.contains("SHIELD")) {
                // Special case for Nvidia Shield: read the real resolution from the system property
                String sysDisplaySize = null;
                try {
                    Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                    final Method getMethod = systemProperties.getMethod("get", String.class);
                    // SystemProperties.get is static, so the Class object passed as the receiver
                    // is ignored; the call reads the system property "sys.display-size".
                    sysDisplaySize = (String) getMethod.invoke(systemProperties, "sys.display-size");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read sys.display-size", e);
                }
                if (!TextUtils.isEmpty(sysDisplaySize)) {
                    try {
                        // Expects the form "WIDTHxHEIGHT": "3840x2160" gives Point(3840, 2160).
                        // Wrong part counts, non-numeric parts or non-positive values fall through
                        // to the log line and then to the generic path.
                        final String[] sysDisplaySizeParts = sysDisplaySize.trim().split("x");
                        if (sysDisplaySizeParts.length == 2) {
                            final int width = Integer.parseInt(sysDisplaySizeParts[0]);
                            final int height = Integer.parseInt(sysDisplaySizeParts[1]);
                            if (width > 0 && height > 0) {
                                return new Point(width, height);
                            }
                        }
                    } catch (NumberFormatException e) {
                        // Will warn in next line;
                    }
                    Log.e(TAG, "Invalid sys.display-size: " + sysDisplaySize);
                }
            }
        }

        // Chooses the most precise query available on the API level: the display mode from 23, the
        // real size from 17, the size without decorations on 16, and the deprecated width and
        // height before that.
        result = new Point();

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getDisplaySizeV23(display, result);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getDisplaySizeV17(display, result);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            getDisplaySizeV16(display, result);
        } else {
            getDisplaySizeV9(display, result);
        }
        return result;
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    private static void getDisplaySizeV23(Display display, Point outSize) {
        // Physical pixel size of the current display mode, which can exceed the logical size the
        // window reports.
        final Display.Mode mode = display.getMode();
        outSize.x = mode.getPhysicalWidth();
        outSize.y = mode.getPhysicalHeight();
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void getDisplaySizeV17(Display display, Point outSize) {
        // Real size includes the areas taken by system decorations such as the navigation bar.
        display.getRealSize(outSize);
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    private static void getDisplaySizeV16(Display display, Point outSize) {
        // getSize reports the application area, which excludes system decorations, so it can be
        // smaller than the real screen.
        display.getSize(outSize);
    }


    private static void getDisplaySizeV9(Display display, Point outSize) {
        //noinspection deprecation
        outSize.x = display.getWidth();
        //noinspection deprecation
        outSize.y = display.getHeight();
    }

    /**
     * Uses the application instance as the context for the hardware checks in
     * getPhysicalDisplaySize.
     */
    public static Point getDisplaySize(WindowManager wm) {
        return getPhysicalDisplaySize(ApplicationBase.getInstance(), wm);
    }

    /**
     * Uses the stored width and height only when both are nonzero; if either is missing, both
     * values come from the live display instead.
     */
    public static Point getDisplaySizeFromPreferences() {
        Point p = new Point();
        p.y = PreferenceUtil.getInt(DISPLAY_HEIGHT, 0);
        p.x = PreferenceUtil.getInt(DISPLAY_WIDTH, 0);
        if ((p.x == 0) || (p.y == 0)) {
            WindowManager wm = (WindowManager) ApplicationBase.getInstance().getSystemService(Context.WINDOW_SERVICE);
            p = getDisplaySize(wm);
        }

        return p;
    }

    /**
     * Sorts the caller's list in place: it is first reversed, then stably sorted, so among equal
     * items the one that came last originally is the one kept. It returns a new list without
     * duplicates, an immutable empty list for null, and the same empty list unchanged.
     */
    public static <T extends Comparable<T>> List<T>removeRepeatedValues(List<T> list) {
        if (list == null)
            list = Collections.emptyList();
        else if (!list.isEmpty()) {
            Collections.reverse(list);
            Collections.sort(list);
            int size = list.size();
            List<T> res = new ArrayList<T>(size);
            T curItem = null;
            for (T item : list) {
                if (curItem == null || !curItem.equals(item)) {
                    res.add(item);
                    curItem = item;
                }
            }
            list = res;
        }
        return list;
    }

    /**
     * Negative lengths are clamped to 0. For a null original, the result's runtime type is
     * Object[], so assigning it to a more specific array type fails with ClassCastException.
     */
    public static <T> T[] safeCopyOf(T[] original, int newLenght) {
        if (newLenght < 0)
            newLenght = 0;
        if (original == null)
            return (T[])new Object[newLenght];
        else
            return Arrays.copyOf(original, newLenght);
    }

    /**
     * Copies the whole array; null yields an empty Object[] through the two-argument overload.
     */
    public static <T> T[] safeCopyOf(T[] original) {
        return safeCopyOf(original, original == null? 0 : original.length);
    }

    /**
     * Each source is a regular expression and each destination a replacement string, in which '$'
     * and '\' are special. Only index pairs up to the shorter array are applied, in order, so
     * later pairs see earlier results. Any null argument yields "".
     */
    public static CharSequence replaceAll(CharSequence template, String[] sources, CharSequence[] destinations) {
        String res;
        if (template == null || sources == null || destinations == null)
            res = "";
        else {
            res = String.valueOf(template);
            for (int i = 0; i < Math.min(sources.length, destinations.length); i++)
                res = res.replaceAll(sources[i], String.valueOf(destinations[i]));
        }
        return res;
    }

    /**
     * Removes only the first pair whose name equals key and returns at once. Stopping right after
     * the removal also avoids continuing an iteration over a list that was just modified.
     */
    public static boolean removeFromListByKey(final List<NameValuePair> list, final String key) {
        for (NameValuePair nvPair : list) {
            if (nvPair.getName().equals(key)) {
                list.remove(nvPair);
                return true;
            }
        }
        return false;
    }
    /**
     * Returns 0 for a null context or for any failure while reading the package info.
     */
    public static int getVersionCode(final Context ctx) {
        int res = 0;
        try {
            if (ctx != null)
                res = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        }
        catch (Throwable e) {
        }
        return res;
    }
    /**
     * A null context gives "". A missing or empty versionName falls back to the app_core_version
     * string resource.
     */
    public static String getVersionName(final Context context) {
        final String versionName;
        if (context == null) {
            versionName = "";
        } else {
            String appVer = null;
            try {
                appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (final Throwable e) {
            }
            if (TextUtils.isEmpty(appVer)) {
                appVer = context.getString(R.string.app_core_version);
            }
            versionName = appVer;
        }
        return versionName;
    }

    /**
     * Reads the modification time of the classes.dex entry inside the installed package file and
     * formats it as dd.MM.yyyy in the default locale. Returns null if the entry is absent or
     * anything fails; the zip file is closed in finally in every case.
     */
    public static String getBuildTime(Context ctx) {
        String result = null;
        ZipFile zi = null;

        try {
            android.content.pm.ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
            zi = new ZipFile(ai.sourceDir);
            ZipEntry ze = zi.getEntry("classes.dex");
            if (null != ze) {
                long time = ze.getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                result = sdf.format(new Date(time));
            }
        }
        catch (Exception e) {
            LogTv.e("BaseLibUtil", e);
        }
        finally {
            FileUtil.closeSilent(zi);
        }
        return result;
    }

    /**
     * Combines the version name and the version code, for example "2.3(45)". If the package info
     * cannot be read, it falls back to the plain version name.
     */
    public static String getVersionNameFull(final Context ctx) {
        String appVer = null;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            appVer = getVersionName(ctx) + "(" + String.valueOf(pi.versionCode) + ")";

        }
        catch (final PackageManager.NameNotFoundException e) {
            LogTv.e("BaseLibUtil", e);
        }
        if (TextUtils.isEmpty(appVer)) {
            appVer = getVersionName(ctx);
        }
        return appVer;
    }

    /**
     * Always reads the string resource, unlike getVersionName, which prefers the package's
     * versionName.
     */
    public static String getCoreVersionName(final Context ctx) {
        return ctx.getResources().getString(R.string.app_core_version);
    }

    public static String getUriScheme(String uri) {
        String res;
        if (TextUtils.isEmpty(uri))
            res = "";
        else {
            int idx = uri.indexOf(':');
            if (idx <= 0)
                res = "";
            else
                res = uri.substring(0, idx);
        }
        return res;
    }

    /**
     * Decodes the bytes as UTF-8 and delegates to the String overload.
     */
    public static void setHtmlAsText(final byte[] data, final WebView view, final int textColor, int bgColor) throws UnsupportedEncodingException {
        final String html = new String(data, "UTF-8");
        setHtmlAsText(html, view, textColor, bgColor);
    }

    public static void setHtmlAsText(String html, final WebView view, final int textColor, int bgColor) throws UnsupportedEncodingException {
        // A white background is replaced by a transparent one so that the view shows whatever is
        // behind it.
        if (bgColor == Color.WHITE) {
            bgColor = Color.TRANSPARENT;
        }
        final WebSettings settings = view.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // TEXT_AUTOSIZING exists only from KitKat; on older versions the default layout algorithm
        // is left in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        int headerTagIndex = html.indexOf("</head>");
        final String style = "<style type=\"text/css\">body{color: " + colorToHex(textColor) + ";} table{border-color: " + colorToHex(textColor) + ";}</style>";
        final String s;
        // The text color style is inserted just before "</head>". The page's first
        // "<style ...>...</style>" block is removed first so that its rules do not override the
        // injected color. Without a head tag, the fragment is wrapped in a minimal document.
        if (headerTagIndex > 0) {
            int styleIndexEnd = html.indexOf("</style>");
            if (styleIndexEnd > 0) {
                int styleIndexBegin = html.indexOf("<style");
                html = html.replace(html.substring(styleIndexBegin, styleIndexEnd + "</style>".length()), "");
                //shift header tag after removing user styles
                headerTagIndex = html.indexOf("</head>");
            }
            s = html.substring(0, headerTagIndex) + style + html.substring(headerTagIndex);
        } else {
            s = "<html><head>" + style + "</head><body>" + html + "</body></html>";
        }
        // The document is loaded first and the background color is applied after.
        view.loadData(s, "text/html; charset=UTF-8", "UTF-8");
        view.setBackgroundColor(bgColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb the view is switched to a software layer.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Drops the alpha byte and prints six upper-case hex digits: 0xFF336699 becomes "#336699".
     */
    private static String colorToHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * Log tag for the Google Play checks below.
     */
    private static final String GP_TAG = "GooglePlayUtil";

    static final byte[][] latin1Constants = { toLatin1Bytes(""), toLatin1Bytes("") };

    /**
     * ISO-8859-1 is a charset that every Java platform must support, so the AssertionError marks a
     * state that should not occur.
     */
    private static byte[] toLatin1Bytes(final String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (final UnsupportedEncodingException e) {
            throw new AssertionError(e); // ISO-8859-1 is not supported?!
        }
    }

    /**
     * Verifies that Google Play services is installed and enabled on this
     * device, and that the version installed on this device is no older than
     * the one required by this client.
     *
     * @param context context to use for looking up the package manager.
     * @return an error code indicates error resolution, or 0 if Google Play services is available.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Returns 9 when the Play Store package is missing, 1 when the services package is
        // missing, 2 when its versionCode is below 3101000, 3 when it is installed but disabled,
        // and 0 otherwise. Checks run in that order and stop at the first failure.
        final PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            LogTv.w(GP_TAG, "Google Play Store is missing.");
            return 9;
        }

        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo("com.google.android.gms", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            LogTv.w(GP_TAG, "Google Play services is missing.");
            return 1;
        }

        if (packageInfo.versionCode < 3101000) {
            LogTv.w(GP_TAG, "Google Play services out of date.  Requires 3101000 but found " + packageInfo.versionCode);
            return 2;
        } else {
            ApplicationInfo appInfo;
            try {
                appInfo = packageManager.getApplicationInfo("com.google.android.gms", 0);
            } catch (PackageManager.NameNotFoundException e) {
                // The package was found just above, so failing to read its application info is
                // logged with Log.wtf and then reported like a missing package.
                Log.wtf(GP_TAG, "Google Play services missing when getting application info.");
                e.printStackTrace();
                return 1;
            }

            return !appInfo.enabled ? 3 : 0;
        }
    }

    /**
     * Requires exactly one signature, so zero signatures are rejected as well. The certificate
     * must parse as X.509 and be within its validity period. The raw signature bytes are then
     * compared with each expected array, and the first equal array is returned; otherwise the
     * result is null.
     */
    private static byte[] getSignatureInfo(PackageInfo packageInfo, byte[]... expectedHashCodes) {
        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            LogTv.w(GP_TAG, "Could not get certificate instance.");
            return null;
        }

        if (packageInfo.signatures.length != 1) {
            LogTv.w(GP_TAG, "Package has more than one signature.");
            return null;
        } else {
            ByteArrayInputStream input = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            X509Certificate cert;
            try {
                cert = (X509Certificate) certFactory.generateCertificate(input);
            } catch (CertificateException e) {
                LogTv.w(GP_TAG, "Could not generate certificate.");
                return null;
            }

            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                LogTv.w(GP_TAG, "Certificate has expired.");
                return null;
            } catch (CertificateNotYetValidException e) {
                LogTv.w(GP_TAG, "Certificate is not yet valid.");
                return null;
            }

            byte[] signatureBytes = packageInfo.signatures[0].toByteArray();

            for(int i = 0; i < expectedHashCodes.length; ++i) {
                byte[] expectedSignature = expectedHashCodes[i];
                if (Arrays.equals(expectedSignature, signatureBytes)) {
                    return expectedSignature;
                }
            }

            // The found signature is printed as Base64 only when verbose logging is enabled for
            // this tag.
            if (Log.isLoggable("GooglePlayUtil", Log.VERBOSE)) {
                LogTv.v(GP_TAG, "Signature not valid.  Found: \n" + Base64.encodeToString(signatureBytes, 0));
            }

            return null;
        }
    }

    /**
     * Combines two colors using color1's alpha (Sa) and color2's alpha (Da): alpha = Sa + (1 - Sa)
     * * Da, and each channel = c2 + (1 - Da) * c1. Example: opaque red over fully transparent
     * black gives Da = 0, so the result is opaque red.
     */
    public static int blend(int color1, int color2) {
        final int[] argb1 = new int[4];
        final int[] argb2 = new int[4];

        argb1[0] = Color.alpha(color1);
        argb1[1] = Color.red(color1);
        argb1[2] = Color.green(color1);
        argb1[3] = Color.blue(color1);
        argb2[0] = Color.alpha(color2);
        argb2[1] = Color.red(color2);
        argb2[2] = Color.green(color2);
        argb2[3] = Color.blue(color2);
        final double Sa = argb1[0] / 255.0; // source alpha chanel in range of 0..1
        final double Da = argb2[0] / 255.0; // destination alpha chanel in range of 0..1
        return Color.argb((int) ((Sa + (1 - Sa) * Da) * 255),
                (int) (argb2[1] + (1 - Da) * argb1[1]),
                (int) (argb2[2] + (1 - Da) * argb1[2]),
                (int) (argb2[3] + (1 - Da) * argb1[3]));
    }

    /**
     * Null views are ignored. Before Honeycomb, View.setAlpha is missing, so the AnimatorProxy
     * wrapper applies the alpha instead.
     */
    public static void setAlpha(final View view, final float alpha) {
        if (view != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                view.setAlpha(alpha);
            else
                AnimatorProxy.wrap(view).setAlpha(alpha);
        }
    }

    /**
     * A missing key or an explicit null value both yield defaultValue; the bundle itself must be
     * non-null.
     */
    public static String getStringFromBundle(final Bundle bundle, final String key, final String defaultValue) {
        String result = bundle.getString(key);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * A null str becomes "null". When count is positive and exceeded, the text keeps count - 3
     * characters and gets ".." appended: "abcdefghijkl" with count 10 becomes "abcdefg..".
     */
    public static String cutString(String str, int count) {
        String res = String.valueOf(str);
        if (count > 0 && res.length() > count) {
            res = res.substring(0, count - 3);
            res += "..";
        }
        return res;
    }

    /**
     * Get stream content as string.
     * @param in Stream to read
     * @return string with content
     */
    public static String streamToString(InputStream in) throws IOException {
        // Decodes with the platform default charset and appends the system line separator after
        // every line, the last one included. The stream is not closed here, so the caller keeps
        // ownership of it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }
        return out.toString();
    }

    private static final String HASH_ALGORITHM_MD5 = "MD5";
    private static final String HASH_ALGORITHM_SHA1 = "SHA-1";

    public static String md5hash(final String key) {
        return hashWithAlgorithm(HASH_ALGORITHM_MD5, key);
    }

    public static String sha1hash(final String key) {
        return hashWithAlgorithm(HASH_ALGORITHM_SHA1, key);
    }

    /**
     * The key's bytes use the platform default charset. An unknown algorithm name returns null.
     */
    public static String hashWithAlgorithm(final String algorithm, final String key) {
        final String s;
        try {
            final MessageDigest hash = MessageDigest.getInstance(algorithm);
            hash.update(key.getBytes());
            final byte[] digest = hash.digest();
            final StringBuilder builder = new StringBuilder();
            for (final byte b : digest) {
                // Writes each byte as two lower-case hex digits, high nibble first, so 0x0A
                // becomes "0a". Masking with 0xf after the shift also handles negative bytes.
                builder.append(Integer.toHexString((b >> 4) & 0xf));
                builder.append(Integer.toHexString((b >> 0) & 0xf));
            }
            s = builder.toString();
        }
        catch (final NoSuchAlgorithmException e) {
            return null;
        }
        return s;
    }

    /**
     * Looks up the "action_bar_container" id in the activity's own package and returns null when
     * that package defines no such id.
     */
    public static View getActionBarContainer(final Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        final int resId = activity.getResources().getIdentifier("action_bar_container", "id", activity.getPackageName());
        if (resId != 0) {
            return decorView.findViewById(resId);
        }
        else {
            return null;
        }
    }

    /**
     * Encode only last-segment of path string
     * Replace last-segment with urlencoded string
     */
    public static Uri pathEncode(final Uri uri) {
        // Only the text after the last '/' is passed to URLEncoder, so a last segment "x y"
        // becomes "x+y" while the leading directories stay as they were. If encoding fails, the
        // path is kept unchanged.
        String path = uri.getEncodedPath();
        int pos = (path.lastIndexOf('/') + 1);
        try {
            path = path.substring(0, pos) + URLEncoder.encode(path.substring(pos), "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            LogTv.e("Util", "pathEncode error " + uri.toString() + " " + ex.toString());
        }
        return uri.buildUpon().encodedPath(path).build();
    }

    /**
     * Determine if system locale is right to left
     * @return true if locale is RTL, false otherwise
     */
    public static boolean isRTL() {
        // Checks the default locale.
        return isRTL(Locale.getDefault());
    }

    /**
     * Determine if locale is right to left
     * @param locale locale to check
     * @return true if locale is RTL, false otherwise
     */
    public static boolean isRTL(Locale locale) {
        //TODO: Get rid of description parsing
        int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        // Classifies the locale by the directionality of the first character of its display name.
        // That name is rendered in the default locale's language, so the answer for a given locale
        // can change with the device language.
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Returns defIfZero instead of throwing on a zero divisor: (7, 2, 0) gives 3, and (7, 0, -1)
     * gives -1.
     */
    public static int safeDivide(int numerator, int denumerator, int defIfZero) {
        return (denumerator != 0) ? numerator / denumerator : defIfZero;
    }

    /**
     * Builds the label without a series name, using ", " between the episode and season parts.
     */
    public static String getEpisodeAndSeason(int season, int episode) {
        return getEpisodeFullName(null, season, episode, ", ");
    }

    /**
     * A season of 0 is shown as 1. With a name, the text is name, divider, the episode label and
     * number, divider, then the season label and number, with labels taken from string resources.
     */
    public static String getEpisodeFullName(final String serialName, int season, int episode, final String divider) {
        if (season == 0)
            season = 1;
        Resources resources = ApplicationBase.getInstance().getResources();
        final StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(serialName)) {
            stringBuilder.append(serialName).append(divider);
        }
        return stringBuilder
                .append(resources.getString(R.string.episode))
                .append(' ')
                .append(episode)
                .append(divider)
                .append(resources.getString(R.string.season))
                .append(' ')
                .append(season)
                .toString();
    }

    /**
     * Estimates 2% of the volume's total size and clamps it to 5–50 MB: a 16 GB volume gives 50
     * MB, and a 100 MB volume gives 5 MB. A path that StatFs rejects keeps the 5 MB minimum.
     */
    public static long calculateDiskCacheSize(File dir) {
        long size = MIN_DISK_CACHE_SIZE;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // The block count is widened to long before multiplying so that large volumes do not
            // overflow int arithmetic.
            size = ((long)statFs.getBlockCount() * statFs.getBlockSize()) / 50;
        } catch (IllegalArgumentException ignored) {
        }

        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    /**
     * Returns the picasso-cache directory under the application cache directory.
     */
    public static File createDefaultCacheDir(Context context) {
        return createDefaultCacheDir(context, PICASSO_CACHE);
    }

    /**
     * Returns the apiclient-cache directory under the application cache directory.
     */
    public static File createDefaultApiClientCacheDir(Context context) {
        return createDefaultCacheDir(context, APICLIENT_CACHE);
    }

    /**
     * The mkdirs result is not checked, so the returned File may point to a directory that could
     * not be created.
     */
    private static File createDefaultCacheDir(Context context, String name) {
        File cache = new File(context.getApplicationContext().getCacheDir(), name);
        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        return cache;
    }

    public static String replacePushApplicationId(String baseURL, String forcedAppId) {
        String paramName = "application_id=";
        String result = baseURL;

        int paramIndex = baseURL.indexOf(paramName);
        if (!TextUtils.isEmpty(forcedAppId) && paramIndex != -1) {
            int appidStart = paramIndex + paramName.length();
            int appidEnd = baseURL.indexOf('&', appidStart);
            if (appidEnd == -1) appidEnd = baseURL.length();
            result = new StringBuilder(baseURL)
                    .delete(appidStart, appidEnd)
                    .insert(appidStart, forcedAppId)
                    .toString();
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenLocked(Context context) {
        // True when the accelerometer auto-rotation setting is 0, meaning rotation is locked. A
        // missing setting counts as 1, so it reads as unlocked.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
    }

    /**
     * Get orientation to use in full screen video player or consuming tab
     * @param context context for determine platform API version and system state
     * @return expected orientation from specified activity
     */
    public static int getExpandedOrientation(final Context context) {
        // Currently the same as getLandscapeOrientation.
        return getLandscapeOrientation(context);
    }

    /**
     * Get orientation for landscape layout dependant on platform version and sensor availability
     * @param context context for determine platform API version and system state
     * @return expected orientation from specified activity
     */
    public static int getLandscapeOrientation(final Context context) {
        // From API 18, USER_LANDSCAPE is used. From API 9, sensor landscape is used unless
        // rotation is locked. Otherwise it falls back to fixed landscape.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE :
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && !isScreenLocked(context)) ?
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * Get orientation for portrait layout dependant on platform version and sensor availability
     * @param context context for determine platform API version and system state
     * @return expected orientation from specified activity
     */
    public static int getPortraitOrientation(final Context context) {
        // Same choice as getLandscapeOrientation, but with the portrait constants.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT :
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && !isScreenLocked(context)) ?
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    /**
     * Lazily filled caches for the three getters below, each holding a filter built with a
     * different lightness.
     */
    static ColorFilter sDesaturateColorFilter = null;
    static ColorFilter sDisableColorFilter = null;
    static ColorFilter sStandardDisableColorFilter = null;

    /**
     * Gray filter shifted darker by 50 on each channel, built once on first use.
     */
    public static ColorFilter getDesaturateColorFilter() {
        if (sDesaturateColorFilter == null) {
            sDesaturateColorFilter = getDesaturateColorFilter(-50);
        }
        return sDesaturateColorFilter;
    }

    /**
     * Desaturate and light up colors for disabled items
     */
    public static ColorFilter getDisableColorFilterForPreviews() {

        // Gray filter shifted lighter by 10, created on first call and reused afterwards.
        if (sDisableColorFilter == null)
        {
            sDisableColorFilter = getDesaturateColorFilter(10);
        }
        return sDisableColorFilter;
    }
    /**
     * Plain gray filter with no lightness shift, created on first call.
     */
    public static  ColorFilter getOriginalDisableColorFilter() {
        if (null==sStandardDisableColorFilter) {
            sStandardDisableColorFilter=getDesaturateColorFilter(0);
        }

        return sStandardDisableColorFilter;
    }

    /**
     * Starts with a matrix that removes saturation, turning colors into gray. A nonzero lightness
     * is then added to the red, green and blue outputs, on the 0–255 scale: -50 darkens, 10
     * lightens.
     */
    public static ColorFilter getDesaturateColorFilter(final float lightness) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        // Shift each color channel by the given lightness
        if (lightness != 0) {
            // Identity matrix whose fifth column adds lightness to R, G and B, leaving alpha
            // unchanged; postConcat applies it after desaturation.
            final float light[] = { 1,0,0,0,lightness,
                    0,1,0,0,lightness,
                    0,0,1,0,lightness,
                    0,0,0,1,0,
                    0,0,0,0,1};
            ColorMatrix cmLight = new ColorMatrix(light);
            cm.postConcat(cmLight);
        }

        return  new ColorMatrixColorFilter(cm);
    }

    /**
     * Make specified color brighter (in comparison with base color)
     * @param color color to make brighter
     * @return brighter color
     */
    public static int brighter(int color) {
        final int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // (int)(1 / 0.3) is 3. Pure black becomes (3, 3, 3) so that dividing by 0.7 can lift it.
        // Channels of 1 or 2 are raised to 3, while channels of 0 stay 0.
        final int i = (int)(1.0 / (1.0 - FACTOR));
        if ( r == 0 && g == 0 && b == 0) {
            return Color.argb(a, i, i, i);
        }
        if ( r > 0 && r < i ) r = i;
        if ( g > 0 && g < i ) g = i;
        if ( b > 0 && b < i ) b = i;

        // Each channel is divided by 0.7 and capped at 255: 100 becomes 142 and 200 becomes 255.
        // Alpha is kept.
        return Color.argb(a,
                Math.min((int)(r/FACTOR), 255),
                Math.min((int)(g/FACTOR), 255),
                Math.min((int)(b/FACTOR), 255));
    }

    /**
     * Make specified color darker (in comparison with base color)
     * @param color color to make darker
     * @return darker color
     */
    public static int darker(int color) {
        // Multiplies each channel by 0.7 and truncates, so 100 becomes 70 and 1 becomes 0. Alpha
        // is kept.
        final int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a, Math.max((int)(r * FACTOR), 0),
                Math.max((int)(g * FACTOR), 0),
                Math.max((int)(b * FACTOR), 0));
    }
}
