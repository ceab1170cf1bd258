package com.talnemex.tv.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnemex.baselib.R;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.utils.LogTv;

/**
 * Fragment - VOD player controls.
 */
public class VodControls extends BaseHidablePlayerControl implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final int SEEK_INTERVAL_LARGE = 20 * 1000;
    public static final int SEEK_INTERVAL_SMALL = 5 * 1000;
    private static final int DEFAULT_STREAM_DURATION_MS = 60 * 1000;
    public static final int MAX_SEEK_INTERVAL = 60 * 1000;
    public static final int MIN_SEEK_INTERVAL = 3 * 1000;
    // Delay before a seek is executed
    public static final int SEEK_EXECUTE_DELAY = 10;
    public static final int SEEK_RELATIVE_TIME_DISAPPEAR_DELAY = 1500;

    private SeekBar mTimeline;
    private ToggleButton mPauseButton;
    private TextView mElapsedTimeTextView;
    private TextView mTotalTimeTextView;
    private TextView mSeekTimeTextView;

    private boolean mIsTracking = false;
    private boolean mNeedToSeek = false;
    /**
     * Non-negative values are a deferred seek target in milliseconds that onSeekComplete applies
     * later. The negative constants below mark the other states, so a real position must never be
     * stored as one of them.
     */
    private int mPendingSeek = PENDING_SEEK_NON;

    private Handler mHandler;

    // Bounds of the timeline update interval
    private static final int TIMELINEUPDATE_TIMEOUT_MAX_MS = 950;
    private static final int TIMELINEUPDATE_TIMEOUT_MIN_MS = 200;
    private int mVodTimelineStep;
    private int mProgressChangedCounter = 0;

    private int mDuration;
    private boolean mIsPaused;
    private boolean mSeekComplete;
    private OnVodControlsListener mControlsListener;

    private UpdateTimeline mUpdateTimeline = new UpdateTimeline();
    private SeekTimeUpdateRunnable mSeekTimeUpdateRunnable = new SeekTimeUpdateRunnable();
    private SeekTimeDisappearRunnable mSeekTimeDisappearRunnable = new SeekTimeDisappearRunnable();
    private SeekLivePreview mSeekLivePreview = new SeekLivePreview();

    /**
     * pending seek state - doing nothing
     */
    private static final int PENDING_SEEK_NON = -1;
    /**
     * pending seek state - stop pending
     */
    private static final int PENDING_SEEK_STOP = -2;
    /**
     * pending seek state - increment seek timestamp
     */
    private static final int PENDING_SEEK_INTERVAL = -3;

    public static final String KEY_DURATION = "dur";
    public static final String KEY_IS_PAUSED = "isPause";

    /**
     * Creates new instance of {@link com.talnemex.tv.fragments.VodControls}.
     * @param player       - {@link IMediaPlayer}.
     *                     Used to determine duration and start pause state of the controls.
     * @param sourceUrl
     * @param hideTimeout  - Hide controls timeout.
     * @return Instance of the {@link com.talnemex.tv.fragments.VodControls}
     */
    public static VodControls newInstance(IMediaPlayer player, String sourceUrl, int hideTimeout) {
        VodControls vc = newInstance(player, sourceUrl);
        Bundle args = vc.getArguments();
        // The timeout is stored only when arguments exist, under KEY_HIDE_TIMEOUT.
        if (args != null) {
            args.putInt(KEY_HIDE_TIMEOUT, hideTimeout);
        }
        return vc;
    }

    /**
     * Creates new instance of {@link com.talnemex.tv.fragments.VodControls}.
     * @param player       - {@link IMediaPlayer}.
     *                     Used to determine duration and start pause state of the controls.
     * @param sourceUrl
     * @return Instance of the {@link com.talnemex.tv.fragments.VodControls}
     */
    public static VodControls newInstance(IMediaPlayer player, String sourceUrl) {
        int duration;
        boolean isPaused;
        try {
            duration = player.getDuration();
            // A non-positive or unreadable duration becomes 60 s. A failing player is shown as
            // paused.
            duration = (duration <= 0) ? DEFAULT_STREAM_DURATION_MS : duration;
            isPaused = !player.isPlaying();
        } catch (Exception e) {
            duration = DEFAULT_STREAM_DURATION_MS;
            isPaused = true;
        }
        return newInstance(duration, isPaused, sourceUrl);
    }

    public static VodControls newInstance(int duration, boolean isPaused) {
        VodControls timeline = new VodControls();
        Bundle args = new Bundle();
        args.putInt(KEY_DURATION, duration);
        args.putBoolean(KEY_IS_PAUSED, isPaused);
        timeline.setArguments(args);
        return timeline;
    }

    /**
     * Creates new instance of {@link com.talnemex.tv.fragments.VodControls}.
     * @param duration               - stream duration.
     * @param isPaused               - flag indicating that content is paused.
     * @param sourceUrl
     * @return Instance of the {@link com.talnemex.tv.fragments.VodControls}
     * @deprecated use {@link #newInstance(int, boolean)}
     */
    @Deprecated
    public static VodControls newInstance(int duration, boolean isPaused, String sourceUrl) {
        return newInstance(duration, isPaused);
    }

    /**
     * Updates only visual part of the timeline progress
     *
     * @param progress - Current progress.
     */
    public void setVodTimelineProgress(int progress) {
        // Negative positions and positions reported while the user is seeking are ignored, so a
        // drag is not overwritten by playback updates.
        if (progress >= 0 && !mIsTracking) {
            setElapsedTime(progress);
            mTimeline.setProgress(progress);
            // Once setProgress has run, max equals mDuration and the factor is 1. So progress
            // 100000 with buffering 30000 gives 130000. The long cast keeps buffering times max
            // from overflowing int.
            if (mDuration > 0 && mControlsListener != null)
                mTimeline.setSecondaryProgress((int) (progress + mControlsListener.getCurrentBuffering() * (long) mTimeline.getMax() / mDuration));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mVodTimelineStep = activity.getResources().getDimensionPixelOffset(R.dimen.vod_timeline_step);
        mHandler = new Handler();
        mControlsListener = castParent(OnVodControlsListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fullscreen_vod_controls, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTimeline = (SeekBar) view.findViewById(R.id.fullscreen_vod_timeline);
        mTimeline.setIndeterminate(false);

        mPauseButton = (ToggleButton) view.findViewById(R.id.fullscreen_buttons_pause);

        buildVodControl(R.id.fullscreen_buttons_fast_rewind, view, -SEEK_INTERVAL_LARGE, true);
        buildVodControl(R.id.fullscreen_buttons_rewind, view, -4000, false);
        buildVodControl(R.id.fullscreen_buttons_forward, view, SEEK_INTERVAL_SMALL, false);
        buildVodControl(R.id.fullscreen_buttons_fast_forward, view, SEEK_INTERVAL_LARGE, true);

        mElapsedTimeTextView = (TextView) view.findViewById(R.id.fullscreen_elapsed_time);
        mTotalTimeTextView = (TextView) view.findViewById(R.id.fullscreen_total_time);
        TvSystemUiVisibilityController.OnUnlockListener activity = castActivity(TvSystemUiVisibilityController.OnUnlockListener.class);
        // In locked mode the buttons are hidden and no listeners are attached, so the controls do
        // not react.
        if (activity != null && activity.isLocked()) {
            hideVodControl(R.id.fullscreen_buttons_pause, view);
            hideVodControl(R.id.fullscreen_buttons_fast_rewind, view);
            hideVodControl(R.id.fullscreen_buttons_rewind, view);
            hideVodControl(R.id.fullscreen_buttons_forward, view);
            hideVodControl(R.id.fullscreen_buttons_fast_forward, view);
        } else {
            view.setOnTouchListener(this);
            // Listeners are attached only when the parent implements OnVodControlsListener,
            // because every handler calls it without a null check.
            if (mControlsListener != null) {
                mPauseButton.setOnClickListener(this);
                mTimeline.setOnSeekBarChangeListener(this);
                mTimeline.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Losing focus ends keyboard tracking and schedules the relative seek text
                        // to hide.
                        if (!hasFocus) {
                            mIsTracking = false;
                            updateSeekTextView(0);
                        }
                    }
                });
                mTimeline.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // The first left or right key starts tracking and returns false, so the
                        // SeekBar still moves. Center or Enter then commits the seek.
                        if (!mIsTracking
                                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                            mIsTracking = true;
                            cancelHide();
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                || keyCode == KeyEvent.KEYCODE_ENTER) {
                            if (mIsTracking) {
                                stopTrackingAndSeek(mTimeline);
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        }
        mSeekTimeTextView = (TextView) view.findViewById(R.id.fullscreen_seek_relative_time);
        Bundle args = getArguments();
        if (args != null) {
            mDuration = args.getInt(KEY_DURATION, 0);
            mIsPaused = args.getBoolean(KEY_IS_PAUSED, false);
        } else {
            mDuration = 0;
            mIsPaused = false;
        }
        int currentPosition = 0;
        if (mControlsListener != null) {
            currentPosition = mControlsListener.getCurrentPosition();
        }
        setProgress(currentPosition, mDuration, mIsPaused);
        mPauseButton.requestFocus();

    }

    @Override
    public void onResume() {
        super.onResume();
        handlePauseButton(mIsPaused);
    }

    @Override
    public void onPause() {
        // Both the self-reposting timeline update and the pending hide of the seek text are
        // removed here.
        mHandler.removeCallbacks(mUpdateTimeline);
        mHandler.removeCallbacks(mSeekTimeDisappearRunnable);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // initiate play/pause
        if (mIsPaused) {
            mControlsListener.onVodPlay();
        } else {
            mControlsListener.onVodPause();
        }
        // The state is flipped after notifying the listener. handlePauseButton then restarts
        // timeline updates and auto-hide, or cancels hiding while paused.
        mIsPaused = !mIsPaused;
        // Handle pause button click
        handlePauseButton(mIsPaused);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mIsTracking && fromUser) {
            setElapsedTime(progress);
            // Drag steps of 3000 ms or less do not trigger a preview seek. For example, 10000 to
            // 12500 only updates the elapsed text, while 10000 to 13500 seeks.
            if (Math.abs(progress - mSeekLivePreview.mSeekTo) > MIN_SEEK_INTERVAL) {
                LogTv.d(this, "onProgressChanged, progress:", progress);
                mSeekLivePreview.seekTo(progress);
                mProgressChangedCounter++;
            }
        }
    }

    /**
     * Handler for send seek-complete message
     */
    public void onSeekComplete() {
        LogTv.d(this, "[seek] onSeekComplete, mPendingSeek = ", mPendingSeek);
        mSeekComplete = true;
        mHandler.removeCallbacks(mUpdateTimeline);
        mUpdateTimeline.run();
        // After each completed seek, at most one follow-up action runs. A parked target is
        // applied, a deferred stop is finished, or button seeking reposts its next step after
        // SEEK_EXECUTE_DELAY. That repost is what keeps a held button stepping.
        if (mPendingSeek >= 0)
            mSeekLivePreview.seekToNow(mPendingSeek);
        else if (mPendingSeek == PENDING_SEEK_STOP) {
            mPendingSeek = PENDING_SEEK_NON;
            // The division is integer, so re-seeking starts at a 6% gap. With 600000 ms duration,
            // a 35000 ms gap gives 5 and does not re-seek, while 40000 ms gives 6 and does.
            int adiff = Math.abs(mControlsListener.getCurrentPosition() - mSeekLivePreview.mSeekTo);
            // Seek again if the position differs by more than 5% of the duration
            if (adiff * 100 / mDuration > 5)
                mNeedToSeek = true;
            stopTrackingAndSeek(mTimeline);
        } else if (mPendingSeek == PENDING_SEEK_INTERVAL) {
            mHandler.postDelayed(mSeekTimeUpdateRunnable, SEEK_EXECUTE_DELAY);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsTracking = true;
        mProgressChangedCounter = 0;
        // Forcing mNeedToSeek guarantees the released position is applied. Forcing mSeekComplete
        // lets the first preview seek go straight to the player.
        mNeedToSeek = true;
        mSeekComplete = true;
        mSeekLivePreview.reset(seekBar.getProgress());
        LogTv.d(this, "[seek] onStartTrackingTouch " + mSeekLivePreview.mSeekTo);
        cancelHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogTv.d(this, "[seek] onStopTrackingTouch");
        stopTrackingAndSeek(seekBar);
        mProgressChangedCounter = 0;

    }

    /**
     * Hides the timeline and the pause button while the controls are hidden, shows them otherwise
     */
    @Override
    protected void preventJumping(boolean onTheWayOut) {
        // INVISIBLE keeps the layout space, so the views do not shift.
        int visibility = onTheWayOut ? View.INVISIBLE : View.VISIBLE;
        mTimeline.setVisibility(visibility);
        mPauseButton.setVisibility(visibility);
    }

    /**
     * Updates controls to match current playback parameters
     * @param progress  Current progress in milliseconds
     * @param duration  Content duration in milliseconds
     * @param isPause
     */
    public void setProgress(int progress, int duration, boolean isPause) {
        LogTv.d(this, "setProgress: progress = ", progress, " duration = ", duration,
                "paused = ", isPause);
        // A negative duration is stored as 0, which also skips the secondary progress.
        mDuration = (duration < 0) ? 0 : duration;
        // Max must be set before the progress, or the SeekBar would clamp progress to the previous
        // max.
        mTimeline.setMax(mDuration);
        mIsPaused = isPause;
        setVodTimelineProgress(progress);
        mTotalTimeTextView.setText(formatTime(mDuration));
        if (mPauseButton != null) {
            mPauseButton.setChecked(!isPause);
        }
    }

    private void buildVodControl(int id, View fragmentView, int interval, boolean accelerated) {
        View control = fragmentView.findViewById(id);
        if (control != null && mControlsListener != null) {
            OnSeekTouchListener seekListener = new OnSeekTouchListener(interval, accelerated);
            control.setOnTouchListener(seekListener);
            control.setOnKeyListener(seekListener);
        }
    }

    private static void hideVodControl(int id, View fragmentView) {
        View control = fragmentView.findViewById(id);
        if (control != null) {
            control.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops seeking and apply seek on the player.
     * @param seekBar  - Associated {@link android.widget.SeekBar}
     */
    private void stopTrackingAndSeek(SeekBar seekBar) {
        LogTv.d(this, "stopTrackingAndSeek, mSeekComplete:", mSeekComplete ? 1 : 0, ", mNeedToSeek:", mNeedToSeek ? 1 : 0);
        // A seek is still in flight and no final seek is owed, so finishing is deferred to
        // onSeekComplete as PENDING_SEEK_STOP. Otherwise playback always resumes here, and the
        // final position is applied only when mNeedToSeek is set.
        if (!mNeedToSeek && !mSeekComplete) {
            mPendingSeek = PENDING_SEEK_STOP;
        } else {
            mHandler.removeCallbacks(mSeekLivePreview);
            mHandler.removeCallbacks(mUpdateTimeline);
            mIsTracking = false;
            mControlsListener.onVodPlay();
            if (mNeedToSeek)
                mSeekLivePreview.applySeek();
            mIsPaused = false;
            handlePauseButton(mIsPaused);
            scheduleHide(-1);
        }
    }

    private void startSeekCurrentPosition() {
        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int count = screenWidth / mVodTimelineStep; // count of progress marks for current width
        // Full duration maps to the screen width split into vod_timeline_step marks. Width 1920
        // with step 8 gives 240 marks, and 3600000 ms yields 15000, clamped to 950. Very short
        // content is raised to 200.
        int interval = mTimeline.getMax() / count; // full duration == screenWidth

        if (interval > TIMELINEUPDATE_TIMEOUT_MAX_MS) {
            interval = TIMELINEUPDATE_TIMEOUT_MAX_MS;
        } else if (interval < TIMELINEUPDATE_TIMEOUT_MIN_MS) {
            interval = TIMELINEUPDATE_TIMEOUT_MIN_MS;
        }

        mUpdateTimeline.updateIntervalMs = interval;
        mHandler.removeCallbacks(mUpdateTimeline);
        mHandler.post(mUpdateTimeline);
    }

    private void setElapsedTime(int progress) {
        String time = formatTime(progress);
        mElapsedTimeTextView.setText(time);
    }

    /**
     * Executes tasks corresponding to state
     * @param isPause  if <code>false</code> starts timeline updates and the auto-hide task<br> otherwise cancels auto-hide
     */
    private void handlePauseButton(boolean isPause) {
        LogTv.d(this, "handlePauseButton, pause - ", isPause);
        mPauseButton.setChecked(!isPause);

        // don't hide if paused
        if (!isPause) {
            startSeekCurrentPosition();
            scheduleHide(-1);
        } else {
            cancelHide();
        }
    }

    private void updateSeekTextView(int relativeSeekTime) {
        LogTv.d(this, "updateSeekTextView, relativeSeekTime = ", relativeSeekTime);
        // Zero means seeking ended. The text hides after SEEK_RELATIVE_TIME_DISAPPEAR_DELAY
        // instead of at once.
        if (relativeSeekTime == 0) {
            // hide text view after delay
            mHandler.postDelayed(mSeekTimeDisappearRunnable, SEEK_RELATIVE_TIME_DISAPPEAR_DELAY);
        } else {
            // show seek text view
            mSeekTimeTextView.setVisibility(View.VISIBLE);
            StringBuilder strBuilder = new StringBuilder();
            if (relativeSeekTime > 0) {
                strBuilder.append("+").append(formatTime(relativeSeekTime)); // + 00:05
            } else {
                strBuilder.append("-").append(formatTime(-relativeSeekTime)); // - 00:05
            }
            mSeekTimeTextView.setText(strBuilder.toString());
        }
    }

    /**
     * @param milliseconds  time value to format
     * @return time in form 'H:MM:SS', or 'MM:SS' when hours are zero
     */
    private String formatTime(int milliseconds) {
        // formatElapsedTime takes seconds, so milliseconds are truncated. For example, 65400 shows
        // "01:05".
        return DateUtils.formatElapsedTime(milliseconds / 1000);
    }

    /**
     * Callback interface for the {@link com.talnemex.tv.fragments.VodControls}
     * Used for interaction with main player entity.
     */
    public interface OnVodControlsListener {

        /**
         * Gets approximate cache progress for remote content
         *
         * @return Current buffering progress in milliseconds
         */
        int getCurrentBuffering();

        /**
         * Invoked when current progress should be moved.
         *
         * @param position — absolute time position in msec.
         */
        void onSeekTo(int position);

        /**
         * Invoked when Controls fires Play<br>
         */
        void onVodPlay();

        /**
         * Invoked when Controls fires Pause<br>
         */
        void onVodPause();

        /**
         * Used to get duration in msec.
         *
         * @return Content duration in msec.
         */
        int getVodDuration();


        /**
         * Used to get current progress in msec.
         *
         * @return Absolute content position in msec.
         */
        int getCurrentPosition();

        /**
         * Used to ensure that the playback is finished
         *
         * @return <code>true</code> if playback is complete<br>
         * <code>false</code> otherwise
         */
        boolean isComplete();
    }

    /**
     * Class for generating of timeline visual position<br>
     * <br>
     * Used by: {@link com.talnemex.tv.fragments.VodControls#startSeekCurrentPosition()}
     *
     */
    private final class UpdateTimeline implements Runnable {
        // interval between timeline updates in milliseconds
        private int updateIntervalMs = 200;

        @Override
        public void run() {
            // Progress is left alone while a seek is pending so the bar does not jump back to the
            // old position. The runnable reposts itself until removed by removeCallbacks.
            if (mPendingSeek == PENDING_SEEK_NON && mControlsListener != null) {
                setVodTimelineProgress(mControlsListener.getCurrentPosition());
            }
            mHandler.postDelayed(UpdateTimeline.this, updateIntervalMs);
        }
    }

    /**
     * Class for seeking and generating of timeline visual position during seeking<br>
     * <br>
     * Used by:
     * <ul>
     * <li>{@link #onProgressChanged(android.widget.SeekBar, int, boolean)}
     * </ul>
     *
     */
    private final class SeekLivePreview implements Runnable {
        private int mSeekTo;
        private int mLastSeekTo;

        @Override
        public void run() {
            LogTv.d(this, "SeekLivePreview, mSeekTo: ", mSeekTo / 1000, " sec");
            // A seek may go to the player only after the previous one has completed. Otherwise the
            // target is parked in mPendingSeek, and onSeekComplete replays it through seekToNow.
            if (mSeekComplete) {
                mPendingSeek = PENDING_SEEK_NON;
                mNeedToSeek = false;
                mSeekComplete = false;
                applySeek();
            } else {
                mPendingSeek = mSeekTo;
            }
        }

        /**
         * Starts seek to selected position.
         *
         * @param seekTo - position to which seek is nedeed
         */
        public void seekTo(int seekTo) {
            mSeekTo = seekTo;
            mHandler.removeCallbacks(this);

            // Only the first accepted drag step pauses playback, and it is delayed by
            // SEEK_EXECUTE_DELAY. Later steps run at once, and the removeCallbacks above drops an
            // earlier step that has not run yet.
            if (mProgressChangedCounter == 1) {
                mControlsListener.onVodPause();
                mHandler.postDelayed(this, SEEK_EXECUTE_DELAY);
            } else {
                run();
            }
        }

        public void seekToNow(int seekTo) {
            mSeekTo = seekTo;
            run();
        }

        public void reset(int seekTo) {
            mSeekTo = seekTo;
            mLastSeekTo = -1;
        }

        public void applySeek() {
            // Repeated seeks to the same target are suppressed. reset sets mLastSeekTo to -1 so
            // the first apply after a drag starts always reaches the listener.
            if (mSeekTo != mLastSeekTo) {
                mControlsListener.onSeekTo(mSeekTo);
                mLastSeekTo = mSeekTo;
            }
        }
    }


    /**
     * Class for seek live preview change by press of the seek buttons<br>
     * <br>
     * Used by: {@link OnSeekTouchListener}
     *
     */
    final class SeekTimeUpdateRunnable implements Runnable {

        private static final int SEEK_ACCELERATE_INTERVAL = 4 * 1000; // ms
        /**
         * Only seekInterval's sign chooses the accelerate direction, so a negative value grows
         * further negative.
         */
        private int mSeekInterval = SEEK_INTERVAL_SMALL;
        private long mStartTime;
        private int mSeekStartTime;
        private boolean mAccelerate = false;

        /**
         * Set new seek interval
         *
         * @param seekInterval        New seek interval in milliseconds.
         * @param accelerateIncrement <code>true</code>- if progress increment should be changed during long press.<br>
         *                            <code>false</code> - otherwise
         */
        public void setInterval(int seekInterval, boolean accelerateIncrement) {
            mSeekInterval = seekInterval;
            mAccelerate = accelerateIncrement;
            mStartTime = System.currentTimeMillis();
            mSeekStartTime = mControlsListener.getCurrentPosition();
        }

        /**
         * Zeroing the interval leaves later runs of this runnable seeking by 0 until setInterval
         * is called again.
         */
        public void clear() {
            mStartTime = 0;
            mSeekInterval = 0;
            mAccelerate = false;
        }

        @Override
        public void run() {
            LogTv.d(this, "SeekTimeUpdateRunnable run()");
            int seekInterval = mSeekInterval;
            long elapse = (System.currentTimeMillis() - mStartTime);
            // After 4 s of holding an accelerated button, twice the held time is added to the step
            // and capped at MAX_SEEK_INTERVAL. A 20000 ms step held 5000 ms becomes 30000. Held
            // 25000 ms, it would be 70000 and is capped to 60000.
            if (mAccelerate && elapse > SEEK_ACCELERATE_INTERVAL) {
                elapse *= 2;
                if (seekInterval > 0) {
                    seekInterval += elapse;
                    if (seekInterval > MAX_SEEK_INTERVAL)
                        seekInterval = MAX_SEEK_INTERVAL;
                } else {
                    seekInterval -= elapse;
                    if (seekInterval < -MAX_SEEK_INTERVAL)
                        seekInterval = -MAX_SEEK_INTERVAL;
                }
            }

            int pos = mControlsListener.getCurrentPosition();
            // Targets outside [0, mDuration) are dropped rather than clamped. mPendingSeek stays
            // unchanged then, so onSeekComplete posts no further step.
            int seekTo = pos + seekInterval;
            LogTv.d(this, "Controls seek, pos:" + pos + " seekTo:" + seekTo + " seekInterval:" + seekInterval);
            // Update preview
            if (seekTo >= 0 && seekTo < mDuration) {
                mSeekLivePreview.seekToNow(seekTo);
                mPendingSeek = PENDING_SEEK_INTERVAL;
            }

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    int timelinePosition = mControlsListener.getCurrentPosition();
                    if (timelinePosition >= 0) {
                        // Both positions are truncated to whole seconds before subtracting.
                        // Position 65400 from a start of 20900 shows 45000, that is "+00:45".
                        updateSeekTextView((timelinePosition / 1000 - mSeekStartTime / 1000) * 1000);
                        setVodTimelineProgress(timelinePosition);
                    }
                }
            }, 1000L);
        }
    }

    /**
     * {@link android.view.View.OnKeyListener} and {@link android.view.View.OnTouchListener}
     * for seeking using left and right buttons
     *
     */
    private class OnSeekTouchListener implements View.OnTouchListener, View.OnKeyListener {
        private int mInterval;
        private boolean mAccelerate;

        public OnSeekTouchListener(int interval, boolean accelerateIncrement) {
            mInterval = interval;
            mAccelerate = accelerateIncrement;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onViewPressed(v);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onViewReleased(v);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() == 0) {
                        onViewPressed(view);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    onViewReleased(view);
                    return true;
                }
            }
            return false;
        }

        private void onViewPressed(View v) {
            LogTv.d(this, "onViewPressed");
            mControlsListener.onVodPause();
            mHandler.removeCallbacks(mSeekTimeDisappearRunnable);
            mHandler.removeCallbacks(mUpdateTimeline);
            mSeekTimeUpdateRunnable.setInterval(mInterval, mAccelerate);
            cancelHide();
            v.setPressed(true);
            // The first step of a button press is sent straight to the player, and timeline
            // updates were removed above so they cannot overwrite the preview.
            mSeekComplete = true; // apply the next seek immediately
            mSeekTimeUpdateRunnable.run();
        }

        private void onViewReleased(View v) {
            mHandler.removeCallbacks(mSeekTimeUpdateRunnable);
            v.setPressed(false);
            // Clearing the pending state first stops onSeekComplete from reposting another button
            // step after release.
            mPendingSeek = PENDING_SEEK_NON;
            mSeekTimeUpdateRunnable.clear();
            updateSeekTextView(0);
            stopTrackingAndSeek(mTimeline);
        }

    }

    final class SeekTimeDisappearRunnable implements Runnable {
        @Override
        public void run() {
            mSeekTimeTextView.setVisibility(View.GONE);
        }
    }

}
