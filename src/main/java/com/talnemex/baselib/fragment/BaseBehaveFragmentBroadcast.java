/*
 * Lets subclasses declare broadcast receivers once and have them registered only while the
 * fragment is started. initBroadcasts, called from onCreate, records filter and receiver pairs
 * through registerReciever, for the activity, or registerLocalReciever, for the local broadcast
 * manager. onStart registers both lists and adds the fragment's category to each activity-level
 * filter. onStop unregisters them all. The category falls back to the app name in onAttach, so
 * setCategory must be called before onStart to take effect.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment for client activity. Stores all subscriptions
 */
public abstract class BaseBehaveFragmentBroadcast extends BaseBehaveFragment {

    /**
     * Equality and hash use the receiver only, so unregisterReciever can find an entry with a null
     * filter.
     */
    private static class BroadcastAction {
        public final IntentFilter mFilter;
        public final BroadcastReceiver mReciever;

        public BroadcastAction(IntentFilter filter, BroadcastReceiver reciever) {
            mFilter = filter;
            mReciever = reciever;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mReciever == null) ? 0 : mReciever.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            BroadcastAction other = (BroadcastAction) obj;
            if (mReciever == null) {
                if (other.mReciever != null)
                    return false;
            } else if (!mReciever.equals(other.mReciever))
                return false;
            return true;
        }

    }

    public static final String KEY_CATEGORY = "category";

    private String mCategory;

    private final List<BroadcastAction> mActions = new ArrayList<BroadcastAction>();
    private final List<BroadcastAction> mLocalActions = new ArrayList<BroadcastAction>();
    /**
     * True from onStart until onStop; tells unregisterReciever whether the activity currently
     * holds the receiver.
     */
    private boolean mRegistered;

    protected abstract void initBroadcasts();

    public void setCategory(String category) {
        mCategory = category;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only fills in a default; a category set earlier is kept.
        if (TextUtils.isEmpty(mCategory)) {
            mCategory = activity.getString(R.string.app_name);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBroadcasts();
    }

    protected void registerReciever(IntentFilter filter, BroadcastReceiver reciever) {
        // Only records the pair. A receiver added after onStart is not registered until the next
        // start.
        mActions.add(new BroadcastAction(filter, reciever));
    }

    protected void registerLocalReciever(IntentFilter filter, BroadcastReceiver reciever) {
        mLocalActions.add(new BroadcastAction(filter, reciever));
    }

    /**
     * Searches only the global list and removes the first action with this receiver, unregistering
     * it from the activity while the fragment is started. Local receivers cannot be removed this way.
     */
    protected void unregisterReciever(BroadcastReceiver reciever) {
        // actions are equal when their receivers are equal
        if (mActions.remove(new BroadcastAction(null, reciever)) && mRegistered) {
            getActivity().unregisterReceiver(reciever);
        }
    }

    @Override
    public void onPause() {
        LogTv.d(this, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogTv.d(this, "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        LogTv.d(this, "onStart");
        super.onStart();

        final Activity activity = getActivity();
        for (final BroadcastAction item : mActions) {
            IntentFilter iFilter = item.mFilter;
            // The category is added to the stored filter object itself, so it remains on that
            // filter for later starts.
            iFilter.addCategory(mCategory);
            activity.registerReceiver(item.mReciever, iFilter);
        }

        for (BroadcastAction item : mLocalActions) {
            // Local receivers use their filter unchanged, without the category.
            mLocalBroadcast.registerReceiver(item.mReciever, item.mFilter);
        }
        mRegistered = true;
    }

    @Override
    public void onStop() {
        LogTv.d(this, "onStop");
        final Activity activity = getActivity();

        // An exception, such as unregistering a receiver that is not registered, is swallowed, and
        // the remaining receivers are still unregistered.
        mRegistered = false;
        for (final BroadcastAction item : mActions) {
            try {
                activity.unregisterReceiver(item.mReciever);
            } catch (Throwable t) { }
        }

        for (BroadcastAction item : mLocalActions) {
            try {
                mLocalBroadcast.unregisterReceiver(item.mReciever);
            } catch (Throwable t) { }
        }
        // The parent's onStop runs only after every receiver has been unregistered.
        super.onStop();
    }

}
