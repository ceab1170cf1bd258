/*
 * Base fragment that tracks whether its view exists, gives subclasses typed access to the host
 * activity and parent fragment, and keeps a list of local broadcast receivers. onAttach obtains
 * the broadcast manager and casts the host activity. registerLocal records each receiver it
 * registers. onDestroy unregisters every recorded receiver and drops all pending handler work. The
 * activity helpers do nothing, or return null, when the host is not a BaseSupportActivity.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.MessageQueue;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.talnemex.baselib.activity.ActivityUtils;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.utils.DeviceType;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class BaseLibUiFragment extends BaseBroadcastFragment implements MessageQueue.IdleHandler {

    /**
     * Obtained in onAttach, so registerLocal must not be called before the fragment is attached.
     */
    private TvLocalBroadcastManager mLocalManager;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; all
     * of its queued callbacks are removed in onDestroy.
     */
    protected Handler mHandler = new Handler();

    /**
     * Each receiver passed to registerLocal is appended here, so that onDestroy can unregister
     * them all in one call; registering the same receiver twice records it twice.
     */
    private final List<BroadcastReceiver> mRecs = new ArrayList<BroadcastReceiver>();

    /**
     * Stays null before attach and when the host activity cannot be cast to BaseSupportActivity;
     * every helper below checks for that.
     */
    private BaseSupportActivity mSupportActivity;

    protected boolean isViewCreated() {
        return mIsViewCreated;
    }

    private boolean mIsViewCreated = false;

    @Override
    public void onAttach(Activity activity) {
        mLocalManager = TvLocalBroadcastManager.getInstance();
        super.onAttach(activity);
        // The cast runs after super.onAttach, once the fragment has its host activity.
        mSupportActivity = castActivity(BaseSupportActivity.class);
    }

    @Override
    public boolean queueIdle() {
        // Returning false tells the MessageQueue to remove this idle handler after it runs once.
        return false;
    }

    @Override
    @CallSuper
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIsViewCreated = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsViewCreated = false;
    }

    public void registerLocal(BroadcastReceiver rec, IntentFilter filter) {
        mRecs.add(rec);
        mLocalManager.registerReceiver(rec, filter);
    }

    public void registerLocal(BroadcastReceiver rec, IntentFilter filter, int priority) {
        mRecs.add(rec);
        mLocalManager.registerReceiver(rec, filter, priority);
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // The manager is null if the fragment was never attached, but the list is still cleared.
        if (mLocalManager != null) {
            mLocalManager.unregisterReceiver(mRecs);
        }
        mRecs.clear();
        // A null token removes every pending callback and message, so nothing posted through
        // mHandler runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        Fragment parent = getParentFragment();
        // Enabling a menu also enables it on the parent fragment; disabling it leaves the parent's
        // setting unchanged.
        if (parent != null) {
            if (hasMenu) {
                parent.setHasOptionsMenu(true);
            }
        }
    }

    protected ActionBar getSupportActionBar() {
        return mSupportActivity == null ? null : mSupportActivity.getSupportActionBar();
    }

    protected BaseSupportActivity getSupportActivity() {
        return mSupportActivity;
    }

    protected boolean isActivityStopped() {
        // A missing or non-BaseSupportActivity host counts as stopped.
        return mSupportActivity == null || mSupportActivity.isActivityStopped();
    }

    public boolean isTablet() {
        //noinspection deprecation
        return DeviceType.calculate(getActivity()).isTablet();
    }

    public <T> T findFragmentByTag(String tag, Class<T> frClass) {
        return ActivityUtils.findFragmentByTag(getChildFragmentManager(), tag, frClass);
    }

    /**
     * Cast parent fragment or activity if it doesn't fragment
     * @param type Type class of activity or fragment
     * @return Parent casted to necessary type or null if cast couldn't be made
     * @param <T> Type of parent
     */
    @Nullable
    protected <T> T castParent(Class<T> type) {
        // A parent fragment of the wrong type is skipped and the activity is tried instead, so the
        // result can be the activity even inside a nested fragment.
        Fragment parent = getParentFragment();
        if (parent != null && type.isInstance(parent)) {
            return type.cast(parent);
        } else {
            return castActivity(type);
        }
    }

    protected void setToolbarBackButtonEnabled(final Boolean enabled) {
        BaseSupportActivity activity = getSupportActivity();
        if (activity != null) {
            activity.setToolbarBackButtonEnabled(enabled);
        }
    }

    protected void hideDrawerMenu() {
        BaseSupportActivity activity = getSupportActivity();
        if (activity != null) {
            activity.hideDrawerMenu();
        }
    }
}
