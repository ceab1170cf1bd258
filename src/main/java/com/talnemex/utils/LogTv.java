/*
 * Routes log calls at five levels (d, e, i, v, w) to the event listeners of registered loggers. It
 * also gathers diagnostic text about the device, its networks and the output of external commands.
 * Each public log method except forceError returns at once when no listener is active. Otherwise
 * it builds a tag and a message string and hands them to every listener in sActiveListeners. That
 * set is derived from sLoggers: registerLogger adds a logger and its current listener, and a
 * change of the enabled preference rebuilds the set by asking every registered logger again, with
 * all state static and shared by every caller.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.WebView;

import com.talnemex.tools.preferences.BooleanPreference;
import com.talnemex.tools.preferences.TvPreference;
import com.talnemex.utils.log.Bag;
import com.talnemex.utils.log.IEnvironmentInfoProvider;
import com.talnemex.utils.log.ILogEventsListener;
import com.talnemex.utils.log.ILogger;
import com.talnemex.utils.log.LogCatLogger;
import com.talnemex.utils.log.MemoryLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class LogTv {

    public static final String COMMAND_SEND_LOG = "send-log";
    /**
     * Text used in place of a null object, class, message array or throwable message, so listeners
     * receive the word null rather than a null reference.
     */
    private static final String NULL = "null";
    public static final String EMPTY_STRING = "";

    /**
     * Passed as the BufferedReader buffer size in readProcess, where it counts chars, so 1024 *
     * 128 gives room for 131072 chars.
     */
    private static final int DEFAULT_BUFFER_SIZE_BYTES = 1024 * 128;

    /**
     * Optional source of app and device identifiers for createLogHeader; until it is set, those
     * lines are left out, but the content authority id call is still attempted when asked for.
     */
    private static IEnvironmentInfoProvider sEnvironmentInfoProvider;
    /**
     * Every registered logger, kept even when its listener is null, so invalidateActiveLoggers can
     * ask each one again later.
     */
    private static LinkedList<ILogger> sLoggers = new LinkedList<ILogger>();

    /**
     * Listeners that actually receive messages; an empty set is what turns logging off, and a
     * rebuild replaces the whole set rather than editing it.
     */
    private static Bag<ILogEventsListener> sActiveListeners = new Bag<ILogEventsListener>();

    /**
     * Persisted switch under the key LogTv.enabled; its change listener refreshes WebView
     * debugging and the active listener set.
     */
    private static BooleanPreference sLogPreference = new BooleanPreference(
            "LogTv.enabled", new TvPreference.OnPreferenceChangedListener() {
                @Override
                public void onPreferenceChanged() {
                    onEnabledPreferenceChanged();
                }
            });

    static {
        // Runs after the fields above are initialised, because static initialisers execute in text
        // order; placed earlier, registerLogger would meet null lists.
        registerLogger(new LogCatLogger());
        registerLogger(MemoryLogger.getInstance());
    }

    @Deprecated
    public static void setLogEnable(boolean enable) {
        // Only writes the stored value; the listener attached to sLogPreference is what calls
        // onEnabledPreferenceChanged.
        sLogPreference.setValue(enable);
    }

    /**
     * WebView content debugging follows the enabled flag, and the listener set is rebuilt because
     * each logger is asked again for its current listener, which may now differ or be null.
     */
    private static void onEnabledPreferenceChanged() {
        // setWebContentsDebuggingEnabled exists only from KitKat, API 19, so older devices skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(isLogEnabled());
        }
        invalidateActiveLoggers();
    }

    public static BooleanPreference getEnabledPreference() {
        return sLogPreference;
    }

    public static boolean isLogEnabled() {
        // Reports the stored flag only; the log methods below check hasActiveLoggers, not this
        // value.
        return sLogPreference.getValue();
    }

    public static boolean hasActiveLoggers() {
        // Gate checked by every public log method except forceError, so message strings are not
        // built when nobody listens.
        return !sActiveListeners.isEmpty();
    }

    public static void setEnvironmentInfoProvider(IEnvironmentInfoProvider environmentInfoProvider) {
        sEnvironmentInfoProvider = environmentInfoProvider;
    }

    public static void d(Object parent, String message) {
        if (hasActiveLoggers()) {
            final String s = message == null ? EMPTY_STRING : message;
            // The tag is the runtime class name of parent, or null text when parent is null.
            final String tag = getClassName(parent);
            dInternal(tag, s);
        }
    }

    public static void d(String tag, String message) {
        if (hasActiveLoggers()) {
            dInternal(tag, message == null ? EMPTY_STRING : message);
        }
    }

    public static void d(Object classObject, Object... message) {
        if (hasActiveLoggers()) {
            final String tag = getClassName(classObject);
            // The parts are joined by getMessage, each followed by a space.
            final String mes = getMessage(message);
            dInternal(tag, mes);
        }
    }

    public static void d(String tag, Object... message) {
        if (hasActiveLoggers()) {
            final String mes = getMessage(message);
            dInternal(tag, mes);
        }
    }

    private static void dInternal(String tag, String message) {
        // Iterates the bag held at call time; invalidateActiveLoggers swaps in a new bag and
        // leaves this one unchanged, so the loop is not disturbed by a rebuild.
        for (ILogEventsListener log : sActiveListeners) {
            log.d(tag, message);
        }
    }

    public static void e(Object classObject, Object... message) {
        if (hasActiveLoggers()) {
            final String tag = getClassName(classObject);
            final String mes = getMessage(message);
            eInternal(tag, mes);
        }
    }

    /**
     * Chosen over the varargs form when the second argument's static type is neither String nor
     * Throwable; String.valueOf turns a null message into null text.
     */
    public static void e(Object classObject, Object message) {
        if (hasActiveLoggers()) {
            final String tag = getClassName(classObject);
            final String mes = String.valueOf(message);
            eInternal(tag, mes);
        }
    }

    /**
     * A null message is passed on as null here, so listeners receive it unchanged.
     */
    public static void e(Object classObject, String message) {
        if (hasActiveLoggers()) {
            final String tag = getClassName(classObject);
            eInternal(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (hasActiveLoggers()) {
            eInternal(tag, message == null ? EMPTY_STRING : message);
        }
    }

    /**
     * Listeners get only the throwable's message, and the full stack trace goes to standard error
     * through printStackTrace after they have run; a null throwable yields null text through
     * getMessage's fallback.
     */
    public static void e(Object classObject, Throwable e) {
        if (hasActiveLoggers()) {
            final String message = getMessage(e);
            final String tag = getClassName(classObject);
            eInternal(tag, message);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as the overload above, with a caller-given tag instead of a class name.
     */
    public static void e(String tag, Throwable e) {
        if (hasActiveLoggers()) {
            final String message = getMessage(e);
            eInternal(tag, message);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    private static void eInternal(String tag, String message) {
        for (ILogEventsListener log : sActiveListeners) {
            log.e(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (hasActiveLoggers()) {
            iInternal(tag, message == null ? EMPTY_STRING : message);
        }
    }

    public static void i(Object classObject, String message) {
        if (hasActiveLoggers()) {
            String s = message == null ? EMPTY_STRING : message;
            final String tag = getClassName(classObject);
            iInternal(tag, s);
        }
    }

    public static void i(Object classObject, Object... message) {
        if (hasActiveLoggers()) {
            final String mes = getMessage(message);
            final String tag = getClassName(classObject);
            iInternal(tag, mes);
        }
    }

    private static void iInternal(String tag, String message) {
        for (ILogEventsListener log : sActiveListeners) {
            log.i(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (hasActiveLoggers()) {
            vInternal(tag, message == null ? EMPTY_STRING : message);
        }
    }

    public static void v(Object classObject, String message) {
        if (hasActiveLoggers()) {
            final String s = message == null ? EMPTY_STRING : message;
            final String tag = getClassName(classObject);
            vInternal(tag, s);
        }
    }

    public static void v(Object classObject, Object... message) {
        if (hasActiveLoggers()) {
            final String mes = getMessage(message);
            final String tag = getClassName(classObject);
            vInternal(tag, mes);
        }
    }

    private static void vInternal(String tag, String message) {
        for (ILogEventsListener log : sActiveListeners) {
            log.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (hasActiveLoggers()) {
            wInternal(tag, message == null ? EMPTY_STRING : message);
        }
    }

    public static void w(Object classObject, String message) {
        if (hasActiveLoggers()) {
            final String s = message == null ? EMPTY_STRING : message;
            final String tag = getClassName(classObject);
            wInternal(tag, s);
        }
    }

    public static void w(Object classObject, Object... message) {
        if (hasActiveLoggers()) {
            final String mes = getMessage(message);
            final String tag = getClassName(classObject);
            wInternal(tag, mes);
        }
    }

    private static void wInternal(String tag, String message) {
        for (ILogEventsListener log : sActiveListeners) {
            log.w(tag, message);
        }
    }

    /**
     * Skips the hasActiveLoggers check; with no listeners the loop in eInternal does nothing, so
     * the result matches e(tag, e) without the stack trace.
     */
    public static void forceError(String tag, Throwable e) {
        final String message = getMessage(e);
        eInternal(tag, message);
    }

    public static StringBuilder createLogHeader(StringBuilder sb, Context ctx) {
        // Requests the content authority id by default.
        return createLogHeader(sb, ctx, true);
    }

    public static StringBuilder createLogHeader(StringBuilder sb, Context ctx, boolean needCASId) {
        // Replaces the calling thread's StrictMode policy with permit-all, which stays in force
        // after return, so the lookups below, such as canonical host names, are not flagged on a
        // strict thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        sb.append("\n***************** DEVICE INFO ************\n\n");

        // Provider lines are omitted entirely when no provider is set.
        if (sEnvironmentInfoProvider != null) {
            sb.append("APP VERSION NAME:");
            sb.append(sEnvironmentInfoProvider.getVersionName());
            sb.append("APP CORE VERSION NAME:");
            sb.append(sEnvironmentInfoProvider.getCoreVersionName());
            sb.append("\nDEVICE DISPLAY NAME:");
            sb.append(sEnvironmentInfoProvider.getDeviceName());
        }

        sb.append("\nVERSION_CODENAME: ").append(Build.VERSION.CODENAME);
        sb.append("\nSDK CODE: ").append(Build.VERSION.SDK_INT);
        sb.append("\nMANUFACTURER: ").append(Build.MANUFACTURER);
        sb.append("\nMODEL: ").append(Build.MODEL);
        sb.append("\nBOARD: ").append(Build.BOARD);
        sb.append("\nBRAND: ").append(Build.BRAND);
        sb.append("\nDEVICE: ").append(Build.DEVICE);
        if (Build.VERSION.SDK_INT >= 8) {
            sb.append("\nHARDWARE: ").append(Build.HARDWARE);
        }
        sb.append("\nDISPLAY: ").append(Build.DISPLAY);
        sb.append("\nDeviceID: ");
        // Without a provider the label is written with an empty value.
        if (sEnvironmentInfoProvider != null) {
            sb.append(sEnvironmentInfoProvider.getDeviceId());
        }
        sb.append("\nDeviceCASID: ");
        if (needCASId) {
            // The provider may be null or its call may fail; either way the exception's class name
            // and message are written instead, with null text when the exception has no message.
            try {
                sb.append(sEnvironmentInfoProvider.getContentAuthoritySystemId());
            } catch (Exception e) {
                sb.append(getClassName(e));
                sb.append(": ");
                sb.append(getMessage(e));
            }
        }

        // System.getProperty returns null when unset, which StringBuilder appends as the text
        // null.
        sb.append("\nhttp.proxyHost: ").append(System.getProperty("http.proxyHost"));
        sb.append("\nhttp.proxyPort: ").append(System.getProperty("http.proxyPort"));

        // dumpNetworkInfo needs ctx for the connectivity service, while dumpNetworkInterfaces
        // reads the JVM's interface list.
        dumpNetworkInfo(sb, ctx);
        dumpNetworkInterfaces(sb);
        return sb;
    }

    @SuppressLint("DefaultLocale")
    private static void dumpNetworkInterfaces(StringBuilder sb) {
        sb.append("\n********** NETWORK INTERFACES ************");
        // Any failure while listing ends the section with the Except! marker only; lines already
        // written for earlier interfaces stay in sb.
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                sb.append("\n----------------------------");
                sb.append("\nInterface: ").append(intf.getDisplayName());

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {
                    String sAddr = addr.getHostAddress();
                    if (sAddr != null) {
                        // Upper-casing changes only letters, that is IPv6 hex digits; dotted IPv4
                        // text is unchanged.
                        sAddr = sAddr.toUpperCase();
                    }
                    // getCanonicalHostName may perform a reverse DNS lookup and returns the
                    // address text when no name is found.
                    String sHost = addr.getCanonicalHostName();
                    sb.append("\nAddr: ").append(sAddr).append(" Host: ").append(sHost);
                }
            }
        } catch (Exception e) {
            sb.append("\nExcept!: ");
        }
    }

    private static void dumpNetworkInfo(StringBuilder sb, Context ctx) {
        sb.append("\n********** NETWORK INFO ************");

        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        sb.append("\nNetwork preference: ").append(manager.getNetworkPreference());

        // getAllNetworkInfo reports every network the manager knows; dumpNetwork then filters
        // them.
        NetworkInfo[] networks = manager.getAllNetworkInfo();

        for (NetworkInfo net : networks) {
            dumpNetwork(sb, net);
        }
    }

    private static void dumpNetwork(StringBuilder sb, NetworkInfo net) {
        // Only connected networks are written, so the Connected field below always reads true.
        if (net.isConnected()) {
            sb.append("\n----------------------------");
            sb.append("\nNetwork Type: \"")
                    .append(net.getTypeName())
                    .append("\"\nSubType: \"")
                    .append(net.getSubtypeName()).append("\"")
                    .append("\nAvailable: ").append(net.isAvailable())
                    .append(" Connected: ").append(net.isConnected())
                    .append(" CoC: ").append(net.isConnectedOrConnecting())
                    .append(" Failover: ").append(net.isFailover())
                    .append(" Roaming: ").append(net.isRoaming())
                    .append("\nState: ").append(net.getState())
                    .append(" Detail: ").append(net.getDetailedState())
                    .append("\nExtra: ").append(net.getExtraInfo());
        }
    }

    /**
     * The logger is always kept in sLoggers, but its listener joins the active set only if it is
     * non-null at this moment; later changes are picked up only by invalidateActiveLoggers.
     */
    public static void registerLogger(ILogger logger) {
        sLoggers.add(logger);
        ILogEventsListener listener = logger.getEventsListener();
        if (listener != null) {
            sActiveListeners.add(listener);
        }
    }

    /**
     * Builds a fresh bag from every registered logger's current listener and swaps it in with one
     * assignment, so callers iterating the old bag finish on it.
     */
    public static void invalidateActiveLoggers() {
        Bag<ILogEventsListener> newBag = new Bag<>();
        for (ILogger logger : sLoggers) {
            ILogEventsListener listener = logger.getEventsListener();
            if (listener != null) {
                newBag.add(listener);
            }
        }
        sActiveListeners = newBag;
    }

    /**
     * Runs command with stderr merged into stdout and appends each output line plus a newline to
     * builder, creating one if builder is null. A null or empty command returns builder untouched.
     * Errors are swallowed, so output read before a failure is kept and the caller sees no
     * exception.
     */
    public static StringBuilder readProcess(StringBuilder builder, String[] command) {
        if (builder == null) {
            builder = new StringBuilder();
        }
        if (command == null || command.length == 0) {
            return builder;
        }
        BufferedReader bufReader = null;
        Process process = null;
        try {
            process = new ProcessBuilder().command(command).redirectErrorStream(true).start();

            bufReader = new BufferedReader(
                    new InputStreamReader(
                            process.getInputStream()
                    ),
                    DEFAULT_BUFFER_SIZE_BYTES
            );

            // Reads until end of stream, which comes when the process closes its output, so the
            // call blocks while the command runs.
            for (String line; (line = bufReader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
        } catch (Exception e) {
            // ignored
        } finally {
            // destroy runs after normal completion too, and ends a process still running after an
            // exception.
            if (process != null) {
                process.destroy();
            }
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        return builder;
    }

    public static String getClassName(Class<?> clazz) {
        // Public form for Class objects: returns the fully qualified name, or null text for null.
        return clazz == null ? NULL : clazz.getName();
    }

    private static String getClassName(Object object) {
        // Uses the runtime class of object, not its declared type.
        return object == null ? NULL : object.getClass().getName();
    }

    /**
     * Appends each part with StringBuilder.append(Object) and a trailing space, so ("size", 3)
     * gives "size 3 "; a null element becomes null text, an empty array gives the empty string and
     * a null array gives null text.
     */
    private static String getMessage(Object[] message) {
        final String mes;
        if (message == null) {
            mes = NULL;
        } else {
            StringBuilder sb = new StringBuilder();
            for (Object obj : message) {
                sb.append(obj).append(' ');
            }
            mes = sb.toString();
        }
        return mes;
    }

    /**
     * A null ex makes ex.getMessage throw NullPointerException, which lands in the catch where
     * String.valueOf(null) yields null text; the catch also covers a getMessage override that
     * throws, falling back to toString.
     */
    private static String getMessage(Throwable ex) {
        String message;
        try {
            message = ex.getMessage();
            if (message == null) {
                message = NULL;
            }
        } catch (Exception e) {
            message = String.valueOf(ex);
        }
        return message;
    }
}
