/*
 * Fragment that hides the player's user UI after a timeout by sending SYSTEM_UI_FLAG_FULLSCREEN to
 * a listener found at attach time. onResume marks it active and schedules the hide, and onPause
 * deactivates it and cancels any pending hide. Touches on its blank view either hide at once (a
 * down event tagged with TvSystemUiVisibilityController.EDGE_FLAGS) or restart the timer. The
 * delay comes from the KEY_HIDE_TIMEOUT argument, and the hide runs as the mHide runnable on
 * mHandler.
 */
package com.talnemex.tv.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.fragment.BaseLibUiFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

/**
 * BaseHidablePlayerControl - base fragment for player controls hidden after a timeout
 *
 */
public class BaseHidablePlayerControl extends BaseLibUiFragment implements View.OnTouchListener {
    /**
     * Argument key for the hide delay in milliseconds; a negative stored value disables the
     * default-timer path in scheduleHide.
     */
    public static final String KEY_HIDE_TIMEOUT ="hideTime";
    private static final int DEFAULT_HIDE_TIMEOUT_MS = 10000;

    private boolean mIsActive;
    private int mHideTimeout;
    /**
     * Set once the fragment has stopped, so onStart calls preventJumping(false) only after an
     * earlier stop.
     */
    private boolean mWasJumpPrevented = false;

    private TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener mUiListener;

    public static BaseHidablePlayerControl newInstance() {
        return new BaseHidablePlayerControl();
    }

    /**
     * Schedule hide ui after given time interval.
     * - timeMs < 0 - schedule after default time.
     * - timeMs == 0 - hide immediately
     * - timeMs > 0 - schedule after given time
     *
     * @param timeMs time in ms .
     */
    protected void scheduleHide(final int timeMs) {
        LogTv.d(this, "schedule hide - ", timeMs, ". isActive - ", mIsActive, " parent - ", this.hashCode());
        // A paused fragment schedules nothing; removing pending callbacks first keeps at most one
        // hide queued.
        if(mIsActive) {
            mHandler.removeCallbacks(mHide);
            // Example: with mHideTimeout 10000, scheduleHide(-1) posts the hide 10 s later; with a
            // negative mHideTimeout, scheduleHide(-1) posts nothing and only cancels.
            if(timeMs > 0)
                mHandler.postDelayed(mHide, timeMs);
            else if(timeMs < 0 && mHideTimeout >= 0)
                mHandler.postDelayed(mHide, mHideTimeout);
            else if(timeMs == 0)
                mHandler.post(mHide);
        }
    }

    protected void cancelHide() {
        mHandler.removeCallbacks(mHide);
    }

    protected void hideUserUi() {
        LogTv.d(this, "hide from control.");
        // Without a listener, the hide does nothing.
        if(mUiListener != null)
            mUiListener.onTvSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogTv.d(this, "on attach");
        // hideUserUi checks this for null before using it.
        mUiListener = castParent(TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The default applies when there are no arguments or when reading the argument throws.
        mHideTimeout = DEFAULT_HIDE_TIMEOUT_MS;
        if(args != null) {
            try {
                mHideTimeout = args.getInt(KEY_HIDE_TIMEOUT, DEFAULT_HIDE_TIMEOUT_MS);
            } catch(Exception e) {
                LogTv.e(this, e);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mWasJumpPrevented) preventJumping(false);
    }

    @Override
    public void onStop() {
        preventJumping(true);
        mWasJumpPrevented = true;
        super.onStop();
    }

    @Override
    public void onPause() {
        // Clearing mIsActive first means any scheduleHide call from here on posts nothing.
        mIsActive = false;
        LogTv.d(this, "on pause");
        mHandler.removeCallbacks(mHide);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  new View(inflater.getContext());
        v.setOnTouchListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogTv.d(this, "on resume");
        mIsActive = true;
        // -1 selects the configured timeout.
        scheduleHide(-1);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = Util.getActionMasked(event);
        LogTv.d(this,"on touch. action - ", action);
        // A down event carrying EDGE_FLAGS is consumed and hides immediately; any other event
        // restarts the timer and returns false so others can handle it.
        if(action == MotionEvent.ACTION_DOWN &&
                event.getEdgeFlags() == TvSystemUiVisibilityController.EDGE_FLAGS) {
            LogTv.d(this, "touch caught. ");
            scheduleHide(0);
            return true;
        } else {
            scheduleHide(-1);
        }
        return false;
    }

    /**
     * Empty hook for subclasses, called with true on stop and with false on the next start.
     */
    protected void preventJumping(boolean isPrevent) {
    }

    /**
     * Kept as a field so that removeCallbacks matches the same instance that was posted.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hideUserUi();
        }
    };
}
