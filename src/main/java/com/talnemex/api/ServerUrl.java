/*
 * Stores the API server URL as a string preference under one key, with an empty default, reached
 * through a lazily created singleton. The preference calls the nested notifier whenever the value
 * changes, and the notifier broadcasts ACTION_URL_CHANGED over the app-local broadcast manager so
 * that listeners can react to the new server.
 */
package com.talnemex.api;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.talnemex.tools.preferences.StringPreference;
import com.talnemex.tools.preferences.TvPreference;
import com.talnemex.utils.TvLocalBroadcastManager;

public class ServerUrl extends StringPreference {
    public static final String ACTION_URL_CHANGED = "action_server_url_preference_changed";
    private static final String PREF_API_SERVER_URL = "pref_api_server_url";
    private static ServerUrl sInstance;

    public static ServerUrl getInstance() {
        if (sInstance == null) {
            sInstance = new ServerUrl(PREF_API_SERVER_URL);
        }

        return sInstance;
    }

    private ServerUrl(@NonNull String preferenceKey) {
        super(preferenceKey, "", new ServerChangedBroadcastNotifier());
    }

    private static final class ServerChangedBroadcastNotifier implements TvPreference.OnPreferenceChangedListener {
        @Override
        public void onPreferenceChanged() {
            // The silent getter can return null. In that case the change is dropped and no
            // broadcast is sent.
            TvLocalBroadcastManager broadcastManager = TvLocalBroadcastManager.getInstanceSilent();
            if (broadcastManager != null) {
                broadcastManager.sendBroadcast(new Intent(ACTION_URL_CHANGED));
            }
        }
    }
}
