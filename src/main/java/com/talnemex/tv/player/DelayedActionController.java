package com.talnemex.tv.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Runs posted tasks on the main looper, at most one per interval. The first task after creation or
 * clearTasks runs after firstDelay; each later one runs no sooner than nextDelay after the previous
 * task ran. A task still waiting is replaced by a newly posted one, so only the latest runs.
 */
public class DelayedActionController {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mFirstDelayMs;
    private final long mNextDelayMs;
    /**
     * Uptime of the last run task, or -1 when none has run since creation or clearTasks.
     */
    private long mLastRunTime = -1;
    private Runnable mPending;

    public DelayedActionController(long firstDelay, long nextDelay, TimeUnit unit) {
        mFirstDelayMs = unit.toMillis(firstDelay);
        mNextDelayMs = unit.toMillis(nextDelay);
    }

    public synchronized void postTask(final Runnable task) {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
        }
        final long delay = mLastRunTime < 0 ? mFirstDelayMs
                : Math.max(0, mLastRunTime + mNextDelayMs - SystemClock.uptimeMillis());
        mPending = new Runnable() {
            @Override
            public void run() {
                synchronized (DelayedActionController.this) {
                    // A task that was replaced or cleared after it was queued does not run.
                    if (mPending != this) {
                        return;
                    }
                    mPending = null;
                    mLastRunTime = SystemClock.uptimeMillis();
                }
                task.run();
            }
        };
        mHandler.postDelayed(mPending, delay);
    }

    /**
     * Drops the waiting task, and lets the next posted task run after the first delay again.
     */
    public synchronized void clearTasks() {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
            mPending = null;
        }
        mLastRunTime = -1;
    }
}
