/*
 * Runs one HTTP request on the thread that calls run: a subclass builds the request and adds to it
 * in onHttpRequestCreated, the application's shared client executes it, and the status code and
 * response go to onTaskComplete. A null request, client or status line reports status -1 with a
 * null response through onDefaultFailure. Exceptions go through catchRequestException to
 * onFailure, whose default does the same. The response entity is consumed right after
 * onTaskComplete returns, so subclasses must read the body inside that callback. SSL errors first
 * run a blocking NTP check that updates a clock offset shared by all tasks in the process.
 */
package com.talnemex.utils.http.tasks;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.WorkerThread;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.SntpClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Base task for make http request
 */
public abstract class HttpTaskBase implements Runnable {
    /**
     * Resolved from resources when the class is first loaded, so ApplicationBase must already
     * exist by then.
     */
    public static final String DEFAULT_NTP_SERVER = ApplicationBase.getInstance().getResources().getString(R.string.default_ntp_server);

    private final static long MILLISECONDS_IN_DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * When non-empty, HttpTaskNoAnswer sends it as an X-User-VID header on every request it
     * builds.
     */
    public static String sVipHeader = null;
    /**
     * When true, an UnknownHostException is only logged as a warning, and neither onFailure nor
     * onTaskComplete is called.
     */
    public static boolean sOfflineSupported = false;
    /**
     * Absolute difference in milliseconds between the device clock and the last NTP time;
     * Long.MAX_VALUE means unknown or the last query failed, and 0 means the system clock was set.
     */
    private static long sNtpOffset = Long.MAX_VALUE;
    private static final int WAITING_DELAY = 1000;
    /**
     * Used both as the timeout of each NTP query and as the total sleep budget; with the 1000 ms
     * delay the loop sleeps at most five times, though each query may itself take up to 5000 ms.
     */
    private static final int WATING_FOR_TIME_TIMEOUT = 5000;
    private final static String ACCEPT_ENCODING = "Accept-Encoding";
    private final static String COMPRESSION = "compress, gzip";
    private static final String ENCODING_GZIP = "gzip";
    protected boolean mIsExecuted = false;
    private static final String CONTENT_LENGTH = "content-length";
    private static final String CONTENT_ENCODING = "Content-Encoding";

    @Override
    public void run() {
        makeRequest();
        // Set only after makeRequest returns, so it is still false while the callbacks run.
        mIsExecuted = true;
    }

    protected abstract HttpRequestBase onCreateHttpRequest();

    protected abstract void onTaskComplete(int statusCode, HttpResponse httpResponse);

    protected void onFailure(Exception e) {
        onDefaultFailure();
    }

    protected void onDefaultFailure() {
        // Status -1 with a null response is the failure signal that subclasses receive.
        onTaskComplete(-1, null);
    }

    private void makeRequest() {
        HttpResponse response = null;
        try {
            final HttpRequestBase currentRequest = onCreateHttpRequest();
            if (currentRequest == null) {
                onDefaultFailure();
                return;
            }
            // Runs before the client is fetched, so headers set here go out with the request.
            onHttpRequestCreated(currentRequest);
            try {
                LogTv.d(this, "Send url - ", currentRequest.getURI());
                final HttpClient httpClient = getHttpClient();
                if (httpClient == null) {
                    onDefaultFailure();
                    return;
                } else {
                    response = httpClient.execute(currentRequest);
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine == null) {
                        LogTv.e(this, "Status Line is null");
                        onDefaultFailure();
                        return;
                    }
                    final int statusCode = statusLine.getStatusCode();
                    LogTv.d(this, "Url - ", currentRequest.getURI().getPath(), ". Status code - "
                            , String.valueOf(statusCode), ". Method - ", currentRequest.getMethod());
                    // The body can only be read during this call, because the finally block below
                    // consumes the entity right after it returns.
                    onTaskComplete(statusCode, response);
                }

            } catch (Exception e) {
                // Also catches exceptions thrown by onTaskComplete itself; through the default
                // onFailure these lead to a second onTaskComplete call with status -1.
                catchRequestException(e);
            } finally {
                if (response != null) {
                    final HttpEntity httpEntity = response.getEntity();
                    if (httpEntity != null) {
                        try {
                            // Drains the entity so the shared client can reuse the connection,
                            // even when no subclass read the body.
                            httpEntity.consumeContent();
                        } catch (IOException e) {
                            LogTv.e(this, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures from onCreateHttpRequest and onHttpRequestCreated, which run
            // outside the inner try.
            catchRequestException(e);
        }
    }

    protected abstract void onHttpRequestCreated(HttpRequestBase currentRequest);

    private void catchRequestException(Exception e) {
        if (e instanceof UnknownHostException && sOfflineSupported) {
            LogTv.w(this, e);
        } else if (e instanceof SSLException) {
            // The NTP check blocks this thread, for several seconds at worst, before onFailure is
            // called.
            catchSslException(e);
            onFailure(e);
        } else {
            LogTv.e(this, e);
            onFailure(e);
        }
    }

    private void catchSslException(Exception e) {
        LogTv.w(this, e);
        LogTv.w(this, "Ntp offset = ", sNtpOffset);
        setRightTimeOrWaitForIt(ApplicationBase.getInstance());
    }

    private static boolean isValidOffsetForSsl() {
        // Drift below one day, 86,400,000 ms, counts as valid; the initial Long.MAX_VALUE never
        // does.
        return sNtpOffset < MILLISECONDS_IN_DAY;
    }

    @WorkerThread
    public static void setRightTimeOrWaitForIt(Context context) {
        long waitingTime = 0;
        LogTv.d(context, "Ntp offset = ", sNtpOffset);
        // Returns at once when an earlier call already left a valid offset.
        while (!isValidOffsetForSsl() && waitingTime < WATING_FOR_TIME_TIMEOUT) {
            final SntpClient ntpClient = new SntpClient();
            if (ntpClient.requestTime(DEFAULT_NTP_SERVER, WATING_FOR_TIME_TIMEOUT)) {
                // The server time at the reference instant plus the realtime elapsed since then;
                // for example, server time T at reference R with elapsedRealtime R+200 gives
                // T+200.
                final long now = ntpClient.getNtpTime() + SystemClock.elapsedRealtime() - ntpClient.getNtpTimeReference();
                LogTv.d(context, "Obtained ntp time ", now);
                // System apps may set the device clock, others only remember the offset
                if ((context.getApplicationInfo().flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    LogTv.d(context, "Set system time to ", now);
                    try {
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.setTime(now);
                        // Once the clock is set the device matches NTP, so the offset is zero; if
                        // setTime throws, the offset keeps its old value and the loop may query
                        // again.
                        sNtpOffset = 0;
                    } catch (Exception e) {
                        LogTv.e(context, e);
                    }
                } else {
                    // For example, a device clock 90,000,000 ms ahead gives an offset above one
                    // day, so the loop sleeps and queries again.
                    sNtpOffset = Math.abs(System.currentTimeMillis() - now);
                    LogTv.d(context, "Set ntp offset = ", sNtpOffset);
                }
            } else {
                // A failed query marks the offset unknown, so the loop keeps trying until the
                // budget runs out.
                sNtpOffset = Long.MAX_VALUE;
            }
            if (!isValidOffsetForSsl()) {
                try {
                    // An interruption only ends the sleep early; the full delay is still counted
                    // as waited.
                    Thread.sleep(WAITING_DELAY);
                } catch (InterruptedException e) {
                }
                waitingTime += WAITING_DELAY;
                LogTv.d(context, "Waiting for right time ", waitingTime, sNtpOffset);
            }
        }
    }

    private HttpClient getHttpClient() {
        return ApplicationBase.getInstance().getHttpClient();
    }
}
