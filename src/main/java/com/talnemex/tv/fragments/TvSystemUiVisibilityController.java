/*
 * Invisible fragment whose blank view turns player gestures into calls on listeners implemented by
 * the host activity: show or hide system UI, show channels, change volume and brightness, and
 * unlock. A PlayerGestureController handles the touches after checkTouch gets the first look at
 * tagged down events. Unhandled events lead, 50 ms later, to a toggle between fullscreen and
 * visible UI. While the activity reports itself locked, channel, volume and brightness gestures
 * are ignored and showing the UI becomes an unlock request.
 */
package com.talnemex.tv.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.R;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PlayerGestureController;
import com.talnemex.utils.Util;

/**
 * TvSystemUiVisibilityController - Helper for manage TvSystemUiVisibility event
 *
 */
public class TvSystemUiVisibilityController extends BaseFragment {
    private static final String TAG = "TvUiVisibilityHandler";
    /**
     * Marker written into a MotionEvent's edge flags; checkTouch here and
     * BaseHidablePlayerControl.onTouch treat a down event carrying it as a tap meant for them.
     */
    public static final int EDGE_FLAGS = -1;
    private Handler mHandler;

    private ViewGroup mMainScreenView;

    private OnTvSystemUiVisibilityChangeListener mUiVisibilityChangeListener;
    private OnVolumeChangeListener mVolumeChangeListener;
    private OnBrightnessChangeListener mBrightnessChangeListener;
    private OnUnlockListener mUnlockListener;

    public static TvSystemUiVisibilityController newInstance() {
        return new TvSystemUiVisibilityController();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Handler() binds to the looper of the thread running onAttach; the delayed re-posts run
        // through it.
        mHandler = new Handler();
        // Listeners are resolved once from the host activity at attach time; most call sites check
        // them for null before use.
        mUiVisibilityChangeListener = castActivity(OnTvSystemUiVisibilityChangeListener.class);
        mVolumeChangeListener = castActivity(OnVolumeChangeListener.class);
        mBrightnessChangeListener = castActivity(OnBrightnessChangeListener.class);
        mUnlockListener = castActivity(OnUnlockListener.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up on every resume; rePostTouchEvent skips its work while this is null.
        mMainScreenView = (ViewGroup) getActivity().findViewById(R.id.fullscreen_main);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = new View(inflater.getContext());
        v.setOnTouchListener(new PlayerGestureController(getActivity()) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // checkTouch runs first; the gesture controller processes the event only when
                // checkTouch returns false.
                return checkTouch(event) || super.onTouch(v, event);
            }

            @Override
            protected void onUnhandledEvent(final MotionEvent event) {
                // Tagging is skipped while locked, so the event is not marked as a tagged tap.
                if (!isLocked()) event.setEdgeFlags(EDGE_FLAGS);
                rePostTouchEvent(event);
            }

            @Override
            protected void onShowChannels() {
                if (!isLocked()) {
                    showSystemUi();
                    callChannels();
                }
            }

            @Override
            protected boolean onSetVolume(float percent) {
                // Short-circuits: when locked, setVolume is not called and false is returned.
                return !isLocked() && setVolume(percent, true);
            }

            @Override
            protected boolean onSetBrightness(float percent) {
                return !isLocked() && setBrightness(percent);
            }

            @Override
            protected void onUnlock() {
                // Acts only while locked, and passes false to onUnlock, unlike showSystemUi, which
                // passes true.
                if (isLocked()) callUnlock();
            }
        });
        return v;
    }

    protected boolean checkTouch(MotionEvent event) {
        int action = Util.getActionMasked(event);
        // Example: a down event whose edge flags equal EDGE_FLAGS shows the UI and returns true,
        // so the gesture controller never sees it.
        if (action == MotionEvent.ACTION_DOWN && event.getEdgeFlags() == EDGE_FLAGS) {
            LogTv.d(this, "touch caught. ");
            showSystemUi();
            return true;
        }
        return false;
    }

    private void showSystemUi() {
        LogTv.d(this, "show system ui");
        // While locked, showing the UI becomes onUnlock(true) instead of a visibility change.
        if (isLocked()) {
            if (mUnlockListener != null) mUnlockListener.onUnlock(true);
        } else {
            mUiVisibilityChangeListener.onTvSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private boolean isLocked() {
        // An activity that does not implement OnUnlockListener counts as unlocked.
        OnUnlockListener unlockListener = castActivity(OnUnlockListener.class);
        return unlockListener != null && unlockListener.isLocked();
    }

    @SuppressLint("Recycle")
    protected void rePostTouchEventOld(final MotionEvent motionEvent) {
        LogTv.d(this, "repost touchevent. ", motionEvent, ". MainScreenView - ", mMainScreenView);
        // Copies the event without history, forces ACTION_DOWN and keeps the original edge flags,
        // then dispatches the copy to the main screen view 50 ms later.
        final MotionEvent proxyEvent = MotionEvent.obtainNoHistory(motionEvent);
        proxyEvent.setAction(MotionEvent.ACTION_DOWN);
        int flags = motionEvent.getEdgeFlags();
        proxyEvent.setEdgeFlags(flags);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMainScreenView != null)
                    mMainScreenView.dispatchTouchEvent(proxyEvent);
            }
        }, 50);

    }

    protected void rePostTouchEvent(final MotionEvent motionEvent) {
        LogTv.d(this, "repost touchevent. ", motionEvent, ". MainScreenView - ", mMainScreenView);
        // The event is only logged; after 50 ms the current fullscreen state decides the
        // direction.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Does nothing until the main screen view has been found and a visibility listener
                // exists. Fullscreen leads to showSystemUi (or an unlock request), otherwise
                // fullscreen is requested.
                if (mMainScreenView != null && mUiVisibilityChangeListener != null)
                    if (mUiVisibilityChangeListener.isFullscreen()) {
                        showSystemUi();
                    } else {
                        mUiVisibilityChangeListener.onTvSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
            }
        }, 50);

    }

    protected boolean setVolume(float percent, boolean isNeedToShowUi) {
        LogTv.d(TAG, "set volume : " + percent);
        // Returns false when the activity has no volume listener, otherwise the listener's own
        // result.
        return mVolumeChangeListener != null && mVolumeChangeListener.onVolumeChange(percent, isNeedToShowUi);
    }

    protected boolean setBrightness(float percent) {
        LogTv.d(TAG, "set brightness : " + percent);
        // Returns false when the activity has no brightness listener, otherwise the listener's own
        // result.
        return mBrightnessChangeListener != null && mBrightnessChangeListener.onBrightnessChange(percent);
    }

    protected void callChannels() {
        LogTv.d(TAG, "call channels");
        if(mUiVisibilityChangeListener != null)
            mUiVisibilityChangeListener.showChannels();
    }

    protected void callUnlock() {
        LogTv.d(TAG, "call unlock");
        // The false argument marks this as the explicit unlock gesture.
        if (mUnlockListener != null) mUnlockListener.onUnlock(false);
    }


    public interface OnUnlockListener {
        /**
         * isStop is true when a show-UI attempt hits a locked screen, and false when it comes from
         * the unlock gesture.
         */
        void onUnlock(boolean isStop);

        boolean isLocked();
    }

    /**
     * Implemented by the host activity here; BaseHidablePlayerControl looks the same interface up
     * through castParent.
     */
    public interface OnTvSystemUiVisibilityChangeListener {
        void onTvSystemUiVisibilityChange(int visibility);

        void showChannels();

        /**
         * rePostTouchEvent reads this to choose between showing the UI and going fullscreen.
         */
        boolean isFullscreen();
    }

    public interface OnVolumeChangeListener {
        boolean onVolumeChange(float percent, boolean isNeedToShowUi);
    }

    public interface OnBrightnessChangeListener {
        boolean onBrightnessChange(float percent);
    }
}
