/*
 * Boolean preference stored in SharedPreferences under its key; TvPreference calls load and save,
 * which map to getBoolean and putBoolean.
 */
package com.talnemex.tools.preferences;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BooleanPreference extends TvPreference<Boolean> {

    public BooleanPreference(@NonNull String preferenceKey) {
        // The default is false when none is given.
        this(preferenceKey, false);
    }

    public BooleanPreference(@NonNull String preferenceKey, OnPreferenceChangedListener listener) {
        this(preferenceKey, Boolean.FALSE, listener);
    }

    public BooleanPreference(@NonNull String preferenceKey, boolean defaultValue) {
        this(preferenceKey, defaultValue, null);
    }

    /**
     * Every other constructor funnels into this one; with a null listener, changes are tracked but
     * nobody is told.
     */
    public BooleanPreference(@NonNull String preferenceKey, @NonNull Boolean defaultValue, @Nullable OnPreferenceChangedListener listener) {
        super(preferenceKey, defaultValue, listener);
    }

    @Override
    @NonNull
    protected Boolean load(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull Boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    protected void save(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull Boolean value) {
        // apply() writes to disk asynchronously, so the in-memory value that TvPreference set
        // before calling save is the one readers see straight away.
        preferences.edit().putBoolean(key, value).apply();
    }

}
