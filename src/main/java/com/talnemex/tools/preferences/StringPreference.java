/*
 * String preference stored in SharedPreferences via getString and putString, with EMPTY as the
 * default for the key-only constructor.
 */
package com.talnemex.tools.preferences;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StringPreference extends TvPreference<String> {
    /**
     * The default used by the key-only constructor.
     */
    public static final String EMPTY = "";

    public StringPreference(@NonNull String preferenceKey) {
        this(preferenceKey, EMPTY);
    }

    public StringPreference(@NonNull String prefKey, @NonNull String defaultValue) {
        this(prefKey, defaultValue, null);
    }

    public StringPreference(@NonNull String prefKey, @NonNull String defaultValue, @Nullable OnPreferenceChangedListener listener) {
        super(prefKey, defaultValue, listener);
    }

    @Override
    @NonNull
    protected String load(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull String defaultValue) {
        // TvPreference only calls this after contains() succeeds, so the default is a fallback.
        return preferences.getString(key, defaultValue);
    }

    @Override
    protected void save(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull String value) {
        // apply() persists asynchronously; the in-memory value is already updated by TvPreference.
        preferences.edit().putString(key, value).apply();
    }
}
