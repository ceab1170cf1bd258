/*
 * Decides whether the app is in the foreground or background from activity resume and pause
 * events, and notifies registered Callbacks of each switch. A counter rises on each resume and
 * falls on each pause. When it drops to zero, the pause time is recorded and a runnable is posted
 * for just after the grace period. If that runnable runs, it sets the background flag and calls
 * onBackground on each callback. A resume cancels any pending runnable. onForeground fires only
 * when the flag says background and more than the grace period has passed since the last pause.
 */
package com.talnemex.utils.lifecycle;

import android.app.Activity;
import android.os.Handler;

import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForegroundBackgroundSwitchHandler extends AbstractActivityLifecycleCallbacks {
    /**
     * Grace window: a resume within this many milliseconds of the last pause counts as the same
     * session, not a return to the app.
     */
    private static final int MIN_TIME_TO_RESTART_MANUALLY = 1500; // in ms
    private static final String TAG = "ForegroundBackgroundSwitchNotifier";
    private static ForegroundBackgroundSwitchHandler sInstance;
    private int mLaunchedActivityCount = 0;
    private volatile boolean mInBackground = false;
    /**
     * Starts at -1, so on the first resume the gap is huge and the activity is not treated as
     * recreated.
     */
    private long stoppedTime = -1;
    private final List<Callback> mCallbacks = Collections.synchronizedList(new ArrayList<Callback>());
    private Runnable mBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is set before callbacks run, so isInBackground already reports true inside
            // onBackground.
            setBackgroundState();
            onBackground();
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, and
     * the runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    private ForegroundBackgroundSwitchHandler() {
    }

    public static ForegroundBackgroundSwitchHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ForegroundBackgroundSwitchHandler();
        }
        return sInstance;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        mLaunchedActivityCount++;
        LogTv.d(TAG, "Activity onResumed ", activity.getClass(), " ", mLaunchedActivityCount);
        // Example: paused at 10000 ms and resumed at 11200 ms gives a gap of 1200, which is at
        // most 1500, so the activity counts as recreated and no onForeground is sent.
        final boolean isActivityRecreated =
                System.currentTimeMillis() - stoppedTime <= MIN_TIME_TO_RESTART_MANUALLY;
        // A resume always cancels a background runnable still pending, even one that is late
        // (deep sleep or a busy main thread) and so past the grace period.
        mHandler.removeCallbacks(mBackgroundRunnable);
        //if last activity paused less then 1.5 seconds ago it means that user didn't change app
        if (mInBackground && !isActivityRecreated) {
            setForegroundState();
            onForeground(activity);
        } else if (isActivityRecreated) {
            // Within the grace window the flag is cleared without notifying callbacks.
            setForegroundState();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mLaunchedActivityCount--;
        LogTv.d(TAG, "Activity onPaused " + activity.getClass() + " " + mLaunchedActivityCount);
        // Also matches negative counts, so a pause without a matching resume still schedules the
        // check.
        if (mLaunchedActivityCount <= 0) {
            stoppedTime = System.currentTimeMillis();
            // The extra millisecond means that, when the runnable runs, any later resume sees a
            // gap above 1500 and is not treated as recreated.
            mHandler.postDelayed(mBackgroundRunnable, MIN_TIME_TO_RESTART_MANUALLY+1);
        }
    }

    public void addCallback(Callback callback) {
        synchronized (mCallbacks) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    private void onForeground(Activity activity) {
        synchronized (mCallbacks) {
            // Iterating a synchronizedList needs this explicit lock. A callback that adds or
            // removes callbacks here makes the ArrayList iterator throw
            // ConcurrentModificationException.
            for (Callback callback : mCallbacks) {
                callback.onForeground(activity);
            }
        }
    }

    private void onBackground() {
        synchronized (mCallbacks) {
            for (Callback callback : mCallbacks) {
                callback.onBackground();
            }
        }
    }

    public boolean isInBackground() {
        return mInBackground;
    }

    public int getLaunchedActivityCount() {
        return mLaunchedActivityCount;
    }

    private void setBackgroundState() {
        if (!mInBackground) {
            LogTv.d(TAG, "onBackground ");
            mInBackground = true;
        }
    }

    private void setForegroundState() {
        if (mInBackground) {
            LogTv.d(TAG, "onForeground ");
            mInBackground = false;
        }
    }

    /**
     * Empty implementations, so a subscriber overrides only the event it needs.
     */
    public static abstract class AbstractCallback implements Callback {
        public void onForeground(Activity activity) {
        }

        public void onBackground() {
        }
    }

    public interface Callback {
        void onForeground(Activity activity);

        void onBackground();
    }
}
