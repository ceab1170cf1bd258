/*
 * Integer preference stored in SharedPreferences via getInt and putInt; without an explicit
 * default, the value starts at 0.
 */
package com.talnemex.tools.preferences;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class IntPreference extends TvPreference<Integer> {

    public IntPreference(@NonNull String preferenceKey) {
        // The two-argument super constructor passes a null listener, so this preference reports no
        // changes.
        super(preferenceKey, 0);
    }

    public IntPreference(@NonNull String preferenceKey, @NonNull Integer defaultValue) {
        super(preferenceKey, defaultValue);
    }

    public IntPreference(@NonNull String preferenceKey, @NonNull Integer defaultValue, @Nullable OnPreferenceChangedListener listener) {
        super(preferenceKey, defaultValue, listener);
    }

    @Override
    @NonNull
    protected Integer load(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull Integer defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    protected void save(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull Integer value) {
        // apply() persists asynchronously; TvPreference has already updated the in-memory value
        // before this runs.
        preferences.edit().putInt(key, value).apply();
    }
}
