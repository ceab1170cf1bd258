package com.talnemex.tools.preferences;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Cached, typed view of one SharedPreferences key. The value stays at the default until the key is
 * found, either here or later in sync() once Preferences receives its store.
 */
public abstract class TvPreference<T> implements IPreference<T> {
    @Nullable
    private final OnPreferenceChangedListener mListener;
    @NonNull
    private final String mPreferenceKey;
    @NonNull
    private T mDefault;
    @NonNull
    private T mValue;
    private T mLastNotifiedValue;
    private boolean mIsDefaultValue = false;

    /**
     * Construct with given preference key and default value
     *
     * @param preferenceKey Preference key
     * @param def      Default value of preference
     */
    protected TvPreference(@NonNull String preferenceKey, @NonNull T def, @Nullable OnPreferenceChangedListener listener) {
        mListener = listener;
        mPreferenceKey = preferenceKey;
        mDefault = def;
        mValue = def;
        // Marks that mValue mirrors mDefault, so setDefaultValue and sync() may still replace it.
        mIsDefaultValue = true;
        final SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences == null) {
            // With no store yet, this instance is queued. sync() later loads any saved value and
            // notifies.
            Preferences.getInstance().syncWhenPreferencesSet(this);
        } else {
            // contains() separates a saved value equal to the default from no saved value at all.
            if (sharedPreferences.contains(mPreferenceKey)) {
                mValue = load(sharedPreferences, preferenceKey, mDefault);
                mIsDefaultValue = false;
            }
        }
        // Baseline for notifyValueChanged, so construction itself never notifies the listener.
        mLastNotifiedValue = mValue;
    }

    /**
     * Construct with given preference key and default value
     *
     * @param preferenceKey Preference key
     * @param def      Default value of preference
     */
    protected TvPreference(@NonNull String preferenceKey, @NonNull T def) {
        this(preferenceKey, def, null);
    }

    /**
     * Set value of preference, save it and send notification for preference update.
     * Null value resets preference to default
     *
     * @param value T
     */
    public void setValue(@Nullable T value) {
        if (value == null) {
            resetDefault();
        } else {
            // With no store, the value is only cached. It is never written later, and sync() then
            // skips the stored value because the flag is cleared.
            mValue = value;
            mIsDefaultValue = false;
            SharedPreferences preferences = getSharedPreferences();
            if (preferences != null) {
                save(preferences, mPreferenceKey, mValue);
            }
            notifyValueChanged();
        }
    }

    /**
     * Set default value for this preference
     *
     * @param value default value
     */
    public void setDefaultValue(@NonNull T value) {
        mDefault = value;
        // Only a value still at the default follows the new default. Saved values are kept, and
        // nothing is written to the store.
        if (mIsDefaultValue) {
            mValue = mDefault;
            notifyValueChanged();
        }
    }

    /**
     * Method for return value to default
     */
    public void resetDefault() {
        mValue = mDefault;
        mIsDefaultValue = true;
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            // The key is removed rather than set to the default, so later setDefaultValue calls
            // still apply.
            preferences.edit().remove(mPreferenceKey).apply();
        }
        notifyValueChanged();
    }

    public void sync(@NonNull SharedPreferences sharedPreferences) {
        // Loads only while still at the default, so a value set before the store arrived wins over
        // the stored one.
        if (mIsDefaultValue && sharedPreferences.contains(mPreferenceKey)) {
            mValue = load(sharedPreferences, mPreferenceKey, mDefault);
            mIsDefaultValue = false;
            notifyValueChanged();
        }
    }

    /**
     * Method for read value
     *
     * @return saved value or default if any not saved
     */
    @NonNull
    public T getValue() {
        return mValue;
    }

    @NonNull
    public T getDefault() {
        return mDefault;
    }

    protected abstract void save(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull T value);

    /**
     * Load {@link T} from {@link SharedPreferences}
     *
     * @param preferences  provide {@link SharedPreferences}
     * @param key          provide key
     * @param defaultValue provide default value in case if we won't found value in {@link SharedPreferences}
     * @return value of {@link T} or default value see {@link #getDefault()}
     */
    @NonNull
    protected abstract T load(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull T defaultValue);

    /**
     * Method for getting shared preferences {@link SharedPreferences}
     *
     * @return {@link SharedPreferences}
     */
    @Nullable
    private SharedPreferences getSharedPreferences() {
        return Preferences.getInstance().getSharedPreferences();
    }

    private void notifyValueChanged() {
        // Compared by value, so setting an equal value again does not notify.
        if (!mValue.equals(mLastNotifiedValue)) {
            mLastNotifiedValue = mValue;
            notifyValueChangedInternal();
        }
    }

    private void notifyValueChangedInternal() {
        if (mListener != null) {
            mListener.onPreferenceChanged();
        }
    }

    public interface OnPreferenceChangedListener {
        /**
         * Calls when some value was changed in preference
         */
        void onPreferenceChanged();
    }
}
