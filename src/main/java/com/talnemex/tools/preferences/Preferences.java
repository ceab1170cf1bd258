/*
 * Process-wide holder for the SharedPreferences that all TvPreference instances read and write.
 * Preferences constructed before a SharedPreferences is supplied are queued, then synced once
 * setSharedPreferences receives a non-null instance.
 */
package com.talnemex.tools.preferences;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class Preferences {
    private static Preferences sInstance = null;
    private SharedPreferences mSharedPreferences;
    private final ArrayList<TvPreference> mWaitingSync = new ArrayList<>();

    private Preferences() {
    }

    public static Preferences getInstance() {
        if (sInstance == null) {
            sInstance = new Preferences();
        }
        return sInstance;
    }

    /**
     * Set shared preferences and sync preferences waiting for them
     *
     * @param sharedPreferences {@link SharedPreferences}
     */
    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.mSharedPreferences = sharedPreferences;
        // Passing null leaves the queue intact, so queued preferences keep waiting until a real
        // instance arrives.
        if (mSharedPreferences != null) {
            // sync only loads keys whose preference still holds its default, so a value set in
            // code before this call is not overwritten.
            for (TvPreference preference : mWaitingSync) {
                preference.sync(mSharedPreferences);
            }
            mWaitingSync.clear();
        }
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Called from the TvPreference constructor; it queues the preference or syncs it immediately,
     * depending on whether SharedPreferences is available yet.
     */
    void syncWhenPreferencesSet(TvPreference preference) {
        if (mSharedPreferences == null) {
            mWaitingSync.add(preference);
        } else {
            preference.sync(mSharedPreferences);
        }
    }
}
