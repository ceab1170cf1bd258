/*
 * Runs a sequence of player verification tests on a background worker thread and hands the results
 * to the player activity. Call init before start: start sets up the logger and starts the worker,
 * and mStreamLoader then builds the Scenarios list for mType on the worker. mNextTest posts the
 * first incomplete test to the worker. Once no test is left, it stops the worker, releases the
 * player for good and shows the results with mSendResults as the send action. The main handler
 * passed to the constructor polls test progress and sends the report, and release clears
 * everything queued on it.
 */
package com.talnemex.libtvmediaplayer.verification.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.talnemex.libtvmediaplayer.R;
import com.talnemex.libtvmediaplayer.verification.player.tests.BaseTest;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;

import java.util.List;

public class Manager {
    private static final String TAG = "Manager";

    /**
     * init is called from start with the activity, appendLogs runs each time the next test is
     * chosen, and sendLogs runs only from the send-results action.
     */
    public static interface Logger {
        void init(Activity activity);
        void appendLogs();
        void sendLogs();
    }

    /**
     * h carries the one-second progress polls and the report sending, and release removes every
     * callback on it.
     */
    public Manager(Handler h) {
        mHandler = h;
    }

    /**
     * Must come before start, because start initialises the logger and the stream loader reads
     * mType.
     */
    public void init(int type, Logger logger) {
        mLogger = logger;
        mType = type;
    }

    /**
     * The worker is started before posting because its post methods drop work while their handler
     * is null, so the stream loader would be lost.
     */
    public void start(ActivityPlayerVerify activity) {
        PlayerUtils.setPlayerInfo(PlayerUtils.PLAYER_INFO_ENABLE_HIDE);
        mActivity = activity;
        if (mLogger != null) {
            mLogger.init(mActivity);
        }
        mWorker.start();
        mWorker.post(mStreamLoader);
    }

    /**
     * Stopping the worker first clears queued tests before the player is released, and clearing h
     * also ends any pending progress poll.
     */
    public void release() {
        mWorker.stop();
        releasePlayer(false);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs on the worker because building Scenarios makes a blocking HTTP request. It then chains
     * straight into test selection.
     */
    public final Runnable mStreamLoader =  new Runnable() {
        @Override
        public void run() {
            if (mActivity == null) {
                throw new IllegalStateException("Test manager was not attached to Player activity");
            }
            mScenarios = new Scenarios(mActivity, Manager.this, mType);
            mWorker.post(mNextTest);
        }
    };

    public void runNext() {
        if (mWorker != null) {
            mWorker.post(mNextTest);
        }
    }

    /**
     * A positive duration is taken to mean VOD; with no activity the duration is -1, so the answer
     * is false.
     */
    public boolean isVOD() {
        return getDuration() > 0;
    }

    public int getCurrentPosition() {
        return (mActivity != null) ? mActivity.getCurrentPosition() : -1;
    }

    public int getFPS() {
        if ((mActivity != null) && (mActivity.getSurface() != null)) {
            return mActivity.getSurface().getFPS();
        }
        return 0;
    }

    public int getDuration() {
        return (mActivity != null) ? mActivity.getDuration() : -1;
    }

    public void releasePlayer(boolean finaly) {
        if (mActivity != null) {
            mActivity.releasePlayer(finaly);
        }
    }

    /**
     * Polls once a second on h: each tick calls update and reschedules itself while the test is
     * incomplete, and the chain ends on the first tick that finds the test completed.
     */
    public void postTestProgress(final BaseTest test) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (test.isCompleted() == false) {
                        test.update();
                        postTestProgress(test);
                    }
                }
            }, 1000);
        }
    }

    /**
     * The current player is released right away, then after a 1000 ms delay on the worker the
     * description is logged and playback starts on the UI thread. The bundle must hold "url" and
     * "description", as Streams.createItem builds it.
     */
    public void postVideoPlay(final Bundle video, final BaseTest test) {
        if ((mActivity != null) && (mWorker != null)) {
            releasePlayer(false);
            mWorker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogTv.d(TAG, video.getString("description"));
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.startPlayBack(video.getString("url"), test);
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Wraps a HandlerThread; posting and removal silently do nothing before start succeeds or
     * after stop has nulled the handler.
     */
    public class WorkerThread {

        private static final String TAG = "WorkerThread";

        private HandlerThread mThread = null;
        private Handler mWorkerHandler = null;

        public WorkerThread() {
            mWatchDog = new WatchDog();
        }

        /**
         * Reuses an existing thread and starts it only while it is still NEW. getLooper waits for
         * the looper to be ready and returns null once the thread has ended, which leaves
         * mWorkerHandler null.
         */
        public void start () {
            LogTv.i(TAG, "start...");

            try {
                if (mThread == null) {
                    mThread = new HandlerThread(getClass().getName());
                }
                if (mThread.getState() == Thread.State.NEW) {
                    mThread.start();
                }
                Looper looper = mThread.getLooper();
                if (looper != null)	 {
                    mWorkerHandler = new Handler(mThread.getLooper());
                }
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Pending work is cleared and the looper quit before the handler is nulled. The interrupt
         * sets the flag that every post method checks.
         */
        public void stop() {
            LogTv.i(TAG, "stop...");
            if (mWorkerHandler != null) {
                mWorkerHandler.removeCallbacksAndMessages(null);
                if (mThread != null) {
                    mThread.quit();
                }
                mWorkerHandler = null;
            }
            if (mThread != null && !mThread.isInterrupted()) {
                mThread.interrupt();
            }
        }

        public final boolean postDelayed(Runnable r, long delayMillis) {
            if (mWorkerHandler != null) {
                if (mThread.isInterrupted() == false) {
                    mWorkerHandler.postDelayed(r, delayMillis);
                }
            }
            return false;
        }

        /**
         * The watchdog timeout counts from this call, not from when r starts, so watchDogMillis
         * should cover delayMillis plus the test's run time.
         */
        public final boolean postDelayedWithWatchDog(Runnable r, long delayMillis, BaseTest item, long watchDogMillis) {
            if (mWorkerHandler != null) {
                if (mThread.isInterrupted() == false) {
                    mWorkerHandler.postDelayed(r, delayMillis);
                    mWatchDog.attach(item, watchDogMillis);
                }
            }
            return false;
        }

        public final boolean post(Runnable r) {
            if (mWorkerHandler != null) {
                if (mThread.isInterrupted() == false) {
                    mWorkerHandler.post(r);
                }
            }
            return false;
        }

        public final void removeCallbacks(Runnable r) {
            if (mWorkerHandler != null) {
                if (mThread.isInterrupted() == false) {
                    mWorkerHandler.removeCallbacks(r);
                }
            }
        }

// WatchDog ===============================
        private class WatchDog implements Runnable {

            /**
             * Only one test is guarded at a time; attaching another replaces it and restarts the
             * timer.
             */
            public BaseTest mTest = null;

            /**
             * Removing this runnable first keeps a single timeout pending. For example, attach(a,
             * 30000) and then attach(b, 5000) fires once, after 5 s, for b only.
             */
            public void attach(BaseTest test, long timeout) {
                mTest = test;
                mWorker.removeCallbacks(this);
                mWorker.postDelayed(this, timeout);
            }

            public void detach() {
                mWorker.removeCallbacks(this);
                mTest = null;
            }

            @Override
            public void run() {
                // A test still unfinished at the timeout is forced to end, and detaching keeps the
                // same watchdog from firing again.
                if ((mTest != null) && (mTest.isCompleted() == false)) {
                    LogTv.w(TAG, "WatchDog emmited!");
                    mTest.onEnd();
                    detach();
                }
            }
        }

        private WatchDog mWatchDog = null;
    }

    /**
     * Runs on the worker. When next finds nothing left, the worker is stopped so no further tests
     * run, and the player is released with the final flag before the results are shown.
     */
    public final Runnable mNextTest = new Runnable() {
        @Override
        public void run() {
            if (next() == false) {
                mWorker.stop();
                releasePlayer(true);
                final List<BaseTest> tests = mScenarios.getTests();
                mActivity.showResults(tests, mSendResults);
            }
        }
    };

    /**
     * Posted to h rather than to the worker, which is already stopped by then. The toast goes to
     * the UI thread and sendLogs runs on h's thread.
     */
    private final Runnable mSendResults = new Runnable() {
        @Override
        public void run() {
            if (mHandler != null) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mActivity != null) {
                                        String stringToast =
                                                mActivity.getResources().getString(R.string.preparing_report);
                                        Toast.makeText(mActivity, stringToast, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            if (mLogger != null) {
                                mLogger.sendLogs();
                            }
                        }
                    }
                };
                mHandler.post(r);
            }
        }
    };

    /**
     * Uses mActivity and mScenarios without null checks, so it is valid only after start and the
     * stream loader have run.
     */
    public void onNotifyProgress(BaseTest test, int level) {
        FragmentProgress progress = mActivity.getFragmentProgress();
        if (progress != null) {
            progress.onNotifyProgress(mScenarios.getTests(), test, level);
        }
    }

    private static final long START_PLAYBACK_TIMEOUT_MS = 1000;
    private static final long PROGRESS_TIMEOUT_MS = 1000;

    /**
     * Picks the first incomplete test in list order and posts it to the worker, returning true.
     * For example, with [done, done, pending] the third test runs. A test that never becomes
     * completed would be picked again on every call.
     */
    private boolean next() {
        if (mLogger != null) {
            mLogger.appendLogs();
        }
        final List<BaseTest> tests = mScenarios.getTests();
        for (BaseTest test : tests) {
            if (test.isCompleted() == false) {
                LogTv.d(TAG, "run test -> " + test.getName());
                mWorker.post(test);
                return true;
            }
        }
        return false;
    }

    /**
     * Created with the Manager, but its thread only starts in start.
     */
    public WorkerThread mWorker = new WorkerThread();
    private ActivityPlayerVerify mActivity = null;
    private Handler mHandler = null;
    private Scenarios mScenarios = null;
    private Logger mLogger = null;
    /**
     * Used when init is never called: a network-only run.
     */
    private int mType = Scenarios.SIMPLE_NETWORK;
}
