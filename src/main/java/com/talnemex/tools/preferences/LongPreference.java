/*
 * Long preference stored in SharedPreferences via getLong and putLong; the key-only constructor
 * uses 0 as the default.
 */
package com.talnemex.tools.preferences;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class LongPreference extends TvPreference<Long> {

    /**
     * @param preferenceKey Preference key
     */
    public LongPreference(@NonNull String preferenceKey) {
        // The literal 0L keeps the default a Long, matching the generic type.
        super(preferenceKey, 0L);
    }

    public LongPreference(@NonNull String preferenceKey, @NonNull Long defaultValue) {
        super(preferenceKey, defaultValue);
    }

    public LongPreference(@NonNull String preferenceKey, @NonNull Long defaultValue, @Nullable OnPreferenceChangedListener listener) {
        super(preferenceKey, defaultValue, listener);
    }

    @Override
    @NonNull
    protected Long load(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull Long defaultValue) {
        // The default comes back when the key is absent, although TvPreference only calls this
        // after checking contains().
        return preferences.getLong(key, defaultValue);
    }

    @Override
    protected void save(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull Long value) {
        // apply() persists asynchronously after TvPreference has updated the in-memory value.
        preferences.edit().putLong(key, value).apply();
    }
}
