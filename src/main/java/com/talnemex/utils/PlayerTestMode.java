/*
 * Lazily created single instance over a boolean preference kept under one key. isTestMode reads
 * the stored value.
 */
package com.talnemex.utils;

import android.support.annotation.NonNull;

import com.talnemex.tools.preferences.BooleanPreference;

/**
 * Persisted flag for the player test mode, switched by the "testmode" console command.
 */
public class PlayerTestMode extends BooleanPreference {
    private static final String PREF_PLAYER_TEST_MODE = "pref_player_test_mode";
    private static PlayerTestMode sInstance;

    public static PlayerTestMode getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerTestMode(PREF_PLAYER_TEST_MODE);
        }
        return sInstance;
    }

    private PlayerTestMode(@NonNull String preferenceKey) {
        // false is what isTestMode reports until the preference is set.
        super(preferenceKey, false);
    }

    public boolean isTestMode() {
        return getValue();
    }
}
