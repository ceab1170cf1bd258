/*
 * Runs a network speed test in an off-screen WebView on the main thread: it loads a JavaScript
 * console page and collects its console messages into a log that begins with the given header.
 * Each message with a "key: value" shape adds 2 percent of progress, and a fixed end marker
 * completes the test. A non-null static mWebView marks a test in progress, so a second start gets
 * onError. A stored next-allowed time blocks new runs until 72 hours after a report. Without a
 * caller listener, the result is sent through bugsnagNotify and that time is stored; a caller's
 * listener receives the result instead.
 */
package com.talnemex.libtvmediaplayer.verification.network;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velsarix.MediaPlayerNativeException;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BugsnagBase;
import com.talnemex.libtvmediaplayer.LibraryInit;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.util.Calendar;

public class NetworkTest {

    public interface OnEventListener {
        void onProgress(int percents);

        void onComplete(final String result);

        void onError(final String result);
    }

    /**
     * 72 hours in milliseconds: 72*60*60*1000 = 259,200,000.
     */
    private static final long PERIOD = 72 * 60 * 60 * 1000;
    private static final String TAG = "SpeedTest";
    private static final String END_MARKER = "This is the end.";
    private static final String TEST_URL = "http://speedtest.example/console.html";
    private static final String ERROR_MSG = "Error!";

    private static WebView mWebView = null;
    /**
     * Bound to the main looper because the WebView is created and driven on the main thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void start(final String logHeader) {
        start(logHeader, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void start(final String logHeader, final OnEventListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A live WebView means a test is still running, so this request is refused.
                if (mWebView != null) {
                    if (listener != null) {
                        listener.onError(ERROR_MSG);
                    }
                } else {
                    long nextAllowedDate = PreferenceUtil.getLong(TAG, 0);
                    long currentDate = Calendar.getInstance().getTimeInMillis();
                    // A stored value of 0 means no limit. Example: if a report was posted at time
                    // T, a start at T+24h is refused until T+72h.
                    if (nextAllowedDate > 0 && currentDate < nextAllowedDate) {
                        if (listener != null) {
                            listener.onError(ERROR_MSG);
                        }
                    } else {
                        try {
                            final ConsoleLoggerClient client = new ConsoleLoggerClient(logHeader, listener);
                            mWebView = new WebView(ApplicationBase.getInstance());
                            mWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onReceivedError(final WebView view, final int errorCode,
                                                            final String description, final String failingUrl) {
                                    // Clearing the field lets a new test start. The client's
                                    // listener is used so that the default listener also reports
                                    // WebView errors.
                                    mWebView = null;
                                    client.mListener.onError("WebView error: (" + errorCode + ") " + description);
                                }
                            });
                            mWebView.setWebChromeClient(client);
                            mWebView.getSettings().setJavaScriptEnabled(true);
                            // Disables the cache so the test page and its transfers come from the
                            // network.
                            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                            LogTv.i(TAG, "start");
                            mWebView.loadUrl(TEST_URL);
                        } catch (Throwable throwable) {
                            if (listener != null) {
                                listener.onError(ERROR_MSG);
                            }
                        }
                    }
                }
            }
        });
    }

    private static void postReport(final String log) {
        try {
            // The next allowed start is one PERIOD after this report.
            long nextDate = Calendar.getInstance().getTimeInMillis() + PERIOD;
            PreferenceUtil.setLong(TAG, nextDate);

            LibraryInit.bugsnagNotify(MediaPlayerNativeException.speedtest(), log, BugsnagBase.Severity.INFO, true);
            // The field is cleared on the main thread, where the WebView is used.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView = null;
                }
            });
        } catch (Throwable throwable) {
            //empty
        }
    }

    private static class ConsoleLoggerClient extends WebChromeClient {

        /**
         * Starts with the log header; each console message is appended, with a newline before each
         * key/value line.
         */
        private StringBuilder mLog = new StringBuilder();
        /**
         * Only this default listener calls postReport. When a caller passes its own listener, no
         * report is sent and no next time is stored.
         */
        private OnEventListener mListener = new OnEventListener() {
            @Override
            public void onProgress(int percents) {
            }

            @Override
            public void onComplete(String result) {
                postReport(result);
            }

            @Override
            public void onError(String result) {
                postReport(result);
            }
        };
        /**
         * Grows by 2 for each key/value line and is capped at 100, which is reached after 50 such
         * lines.
         */
        private int mProgress = 0;

        public ConsoleLoggerClient(final String logHeader, final OnEventListener listener) {
            mLog.append(logHeader);
            if (listener != null) {
                mListener = listener;
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = consoleMessage.message();
            // The end marker completes the test: the field is cleared and the whole log goes to
            // the listener, without the marker itself.
            if (TextUtils.equals(msg, END_MARKER)) {
                LogTv.i(TAG, "end");
                mWebView = null;
                mListener.onComplete(mLog.toString());
            } else {
                // Example: "Download: 12.3" contains ": ", so it starts a new log line and raises
                // progress; a message without it is appended to the current line.
                if (msg.contains(": ") || msg.endsWith(":")) {
                    mLog.append("\n");
                    mProgress += 2;
                    if (mProgress > 100) {
                        mProgress = 100;
                    }
                    mListener.onProgress(mProgress);
                }
                mLog.append(msg);
                LogTv.i(TAG, "onConsoleMessage: " + msg);
            }
            return true;
        }
    }
}
