/*
 * Turns player extras Bundles into player choices and settings. Extras carry string lists under
 * the available-players, decoder and settings keys, plus an adaptive-ignore flag.
 * getPlayersAvailable intersects the filter's players with those the app resources allow, and
 * getDefaultPlayer picks the first usable one. setPlayerType, setPlayerSettings and
 * setAdaptiveIgnoreFlag then push the results into PlayerUtils and preferences. The
 * settings-screen helpers use the same lists to trim and fill a ListPreference of players.
 */
package com.talnemex.tv.player.info;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayerInfoUtils {

    public static final String KEY_AVAILABLE_PLAYERS = "available_players";
    public static final String KEY_ADAPTIVE_IGNORE = "adaptive_ignore";
    public static final String KEY_AVAILABLE_SETTINGS = "settings";
    public static final String KEY_AVAILABLE_DECODERS = "decoder";

    private static final String PLAYER_STANDART_HLS = "standart_hls";
    private static final String PLAYER_STANDART_RTSP = "standart_rtsp";
    private static final String PLAYER_EXTENDED_OMX = "extended_openmax";
    private static final String PLAYER_EXTENDED_MEDIACODEC = "extended_vlc";

    private static final String PLAYER_SETTINGS_QOS = "qos";
    private static final String PLAYER_SETTINGS_PROTOCOL = "protocol";
    private static final String PLAYER_SETTINGS_STARTUP_BANDWIDTH = "bw=";

    private static final String PLAYER_DECODER_MEDIACODEC = "mc";
    private static final String PLAYER_DECODER_MEDIACODEC_AUDIO = "mc_audio";

    public static void handlePlayerPrefSelect(final ListPreference players, final Context context) {
        final String selectedPlayer = players.getValue();
        // Uses the first decoder saved by the last default reset, or an empty string when none was
        // saved; for extended_vlc the empty string selects the plain mediacodec type.
        final List<String> decoders = PreferenceUtil.readStringList(context.getString(R.string.preferences_decoders));
        final String decoder;
        if (decoders != null && !decoders.isEmpty()) {
            decoder = decoders.get(0);
        } else {
            decoder = "";
        }
        PlayerInfoUtils.setPlayerType(selectedPlayer, decoder);
        setSelectedPlayerSummary(players);
    }

    /**
     * Updates settings activity list preference for player selection
     *
     * @param appBase   application base to access resources
     * @param players   players preference
     * @param prefApp   category where to put players preference. REMOVE if player
     *                  selection is not available
     */
    public static void setupPlayersPreferences(final ApplicationBase appBase, final ListPreference players, final PreferenceCategory prefApp) {
        if (players == null || prefApp == null) {
            return;
        }
        if (!ApiHelper.HLS_SUPPORTED) {
            prefApp.removePreference(players);
            return;
        }

        // Blocks until player extras are available, which can mean a network download when nothing
        // is cached.
        Bundle playerExtras = PlayerInfo.getInstance().getPlayerExtrasSync();
        if (playerExtras == null) {
            playerExtras = new Bundle();
        }
        final List<String> availablePlayers = PlayerInfoUtils.getPlayersAvailable(playerExtras, appBase);
        PlayerInfoUtils.keepPlayersInPref(players, availablePlayers);
        // A saved choice that the filter no longer allows is cleared, then replaced by the
        // filter's default below.
        if (PlayerInfoUtils.checkIfSelectionInvalid(players.getValue(), availablePlayers)) {
            players.setValue("");
        }
        if (TextUtils.isEmpty(players.getValue())) {
            final String defaultPlayer = PlayerInfoUtils.getDefaultPlayer(playerExtras, availablePlayers);
            players.setValue(defaultPlayer);
        }
        PlayerInfoUtils.setSelectedPlayerSummary(players);
    }

    /**
     * Sets player type from player name
     *
     * @param playerName player name
     * @param decoder    decoder name. For extended player only.
     */
    public static void setPlayerType(final String playerName, final String decoder) {
        // Mapping: extended_openmax gives the OMX type; extended_vlc gives mediacodec, or
        // mediacodec audio when the decoder is mc_audio; standart_rtsp gives the system type with
        // 0 as second argument. Any other name, including standart_hls and empty or unknown names,
        // gives the system type with 1.
        if (PLAYER_EXTENDED_OMX.equals(playerName)) {
            PlayerUtils.setPlayerTypeAndQuality(PlayerUtils.PLAYER_TYPE_OMX, 1);
        } else if (PLAYER_EXTENDED_MEDIACODEC.equals(playerName)) {
            int playerType = PlayerUtils.PLAYER_TYPE_MEDIACODEC;
            if (PLAYER_DECODER_MEDIACODEC_AUDIO.equals(decoder)) {
                playerType = PlayerUtils.PLAYER_TYPE_MEDIACODEC_AUDIO;
            }
            PlayerUtils.setPlayerTypeAndQuality(playerType, 1);
        } else if (PLAYER_STANDART_RTSP.equals(playerName)) {
            PlayerUtils.setPlayerTypeAndQuality(PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM, 0);
        } else {
            PlayerUtils.setPlayerTypeAndQuality(PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM, 1);
        }
    }

    public static void setAdaptiveIgnoreFlag(final Bundle playerExtras) {
        // A missing key reads as false.
        PlayerUtils.setAdaptiveIgnoreFlag(playerExtras.getBoolean(KEY_ADAPTIVE_IGNORE));
    }

    public static void setPlayerSettings(final List<String> settings, final boolean setBandwidth) {
        if (settings == null || settings.isEmpty()) {
            return;
        }
        // Matching uses contains and tries qos, then bw=, then protocol, so a setting is handled
        // by the first kind whose text it contains.
        for (final String setting : settings) {
            int value;
            if (setting.contains(PLAYER_SETTINGS_QOS)) {
                // For example, qos=3 sets QOS 3, and qos with no number sets 0.
                value = getIntValue(setting, 0);
                PlayerUtils.setQOS(value);
            } else if (setting.contains(PLAYER_SETTINGS_STARTUP_BANDWIDTH) && setBandwidth) {
                value = getIntValue(setting, -1);
                if (value >= 0) {
                    PreferenceUtil.setBandwidthValue(value);
                }
            } else if (setting.contains(PLAYER_SETTINGS_PROTOCOL)) {
                final int index = setting.indexOf('=');
                // Takes everything after the first '=', so protocol=udp gives udp; with no '='
                // nothing is set.
                if (index > 0) {
                    PlayerUtils.setProtocol(setting.substring(index + 1));
                }
            }
        }
    }

    private static int getIntValue(final String value, final int defValue) {
        int res = defValue;
        // Reads the text between the first and second '=' as an integer. bw= splits into one token
        // because trailing empty strings are dropped, so it returns defValue, as a non-number
        // does.
        final String[] tokens = value.split("=");
        if (tokens != null && tokens.length > 1) {
            try {
                res = Integer.valueOf(tokens[1]);
            } catch (Throwable ignored) {
            }
        }
        return res;
    }

    /**
     * Prepares list of available players
     * @param infoExtras    infoExtras exclusions
     * @param ctx           context
     * @return              list of available players
     */
    public static List<String> getPlayersAvailable(final Bundle infoExtras, final Context ctx) {
        final Resources res = ctx.getResources();
        final String[] allPlayers = res.getStringArray(R.array.preference_player_values);
        final Set<String> allowed = new HashSet<>(allPlayers.length);
        for (final CharSequence s : allPlayers) {
            allowed.add(s.toString());
        }
        final boolean nativePlayerSupported = res.getBoolean(R.bool.native_player_supported);
        final boolean standardOnly;

        if (!nativePlayerSupported) {
            standardOnly = true;
        } else {
            standardOnly = false;
        }

        // Without native player support, only the standard players stay allowed; with it,
        // drm_player_only removes the standard ones instead.
        if (standardOnly) {
            allowed.remove(PLAYER_EXTENDED_OMX);
            allowed.remove(PLAYER_EXTENDED_MEDIACODEC);
        } else if (res.getBoolean(R.bool.drm_player_only)) {
            allowed.remove(PLAYER_STANDART_HLS);
            allowed.remove(PLAYER_STANDART_RTSP);
        }

        // infoExtras must not be null, since its list is read here.
        final List<String> fromFilter = infoExtras.getStringArrayList(KEY_AVAILABLE_PLAYERS);
        final List<String> players = new ArrayList<>(allowed.size());
        // With a filter list, keeps the filter's order and duplicates but drops players the
        // resources do not allow. For example, [extended_vlc, standart_hls] on a device without
        // native support gives [standart_hls].
        if (fromFilter != null && fromFilter.size() > 0) {
            for (final String s : fromFilter) {
                if (allowed.contains(s)) {
                    players.add(s);
                }
            }
        } else {
            // Without a filter list, returns every allowed player except extended_vlc and any
            // value contained in that string, in HashSet order, which is not fixed.
            for (final String s : allowed) {
                if (!PLAYER_EXTENDED_MEDIACODEC.contains(s)) {
                    players.add(s);
                }
            }
        }
        return players;
    }

    /**
     * Returns the first filter player that is also available; with no filter list, only
     * standart_hls is tried. For example, filter [extended_openmax, standart_hls] with available
     * [standart_hls] gives standart_hls. When nothing matches, standart_rtsp is returned even if
     * it is not in availablePlayers.
     */
    public static String getDefaultPlayer(final Bundle playerInfo, final List<String> availablePlayers) {
        List<String> players = playerInfo.getStringArrayList(KEY_AVAILABLE_PLAYERS);
        if (players == null || players.isEmpty()) {
            players = new ArrayList<>();
            players.add(PlayerInfoUtils.PLAYER_STANDART_HLS);
        }

        for (final String s : players) {
            if (availablePlayers.contains(s)) {
                return s;
            }
        }
        return PlayerInfoUtils.PLAYER_STANDART_RTSP;
    }

    public static List<String> getDecoders(final Bundle playerInfo) {
        List<String> decoders = playerInfo.getStringArrayList(KEY_AVAILABLE_DECODERS);
        // Never returns an empty list: a missing or empty decoder list becomes [mc].
        if (decoders == null || decoders.isEmpty()) {
            decoders = new ArrayList<>(1);
            decoders.add(PLAYER_DECODER_MEDIACODEC);
        }
        return decoders;
    }

    public static List<String> getSettings(final Bundle playerInfo) {
        // May return null, which setPlayerSettings accepts.
        return playerInfo.getStringArrayList(KEY_AVAILABLE_SETTINGS);
    }

    /**
     * Checks if selected player is no longer in available list
     *
     * @param selectedPlayer    selected
     * @param available         available
     * @return                  selection is invalid
     */
    public static boolean checkIfSelectionInvalid(final String selectedPlayer, final List<String> available) {
        // available must not be null; an empty selection counts as invalid.
        return TextUtils.isEmpty(selectedPlayer) || !available.contains(selectedPlayer);
    }

    public static boolean isNativePlayerSupported(final Bundle extras, final Context context) {
        final List<String> players = getPlayersAvailable(extras, context);
        return players.contains(PLAYER_EXTENDED_OMX) || players.contains(PLAYER_EXTENDED_MEDIACODEC);
    }

    public static boolean isNativeSupported() {
        return isNativePlayerSupported(PlayerInfoUtils.getDefaultExtras(), ApplicationBase.getInstance());
    }

    /**
     * Changes available players preference. Update list according to filter
     *
     * @param players           list players preference
     * @param playersToKeep     available according to filter
     */
    private static void keepPlayersInPref(final ListPreference players, final List<String> playersToKeep) {
        // Entries and values are parallel arrays, so both are filtered by the same index to keep
        // each label with its value, in the preference's own order.
        final CharSequence[] entries = players.getEntries();
        final CharSequence[] values = players.getEntryValues();
        final List<CharSequence> keptEntries = new ArrayList<>(entries.length);
        final List<CharSequence> keptValues = new ArrayList<>(values.length);
        final Set<String> keep = new HashSet<>(playersToKeep.size());
        for (final String s : playersToKeep) {
            keep.add(s);
        }
        for (int i = 0, l = values.length; i < l; i++) {
            if (keep.contains(values[i])) {
                keptValues.add(values[i]);
                keptEntries.add(entries[i]);
            }
        }
        players.setEntries(keptEntries.toArray(new CharSequence[keptEntries.size()]));
        players.setEntryValues(keptValues.toArray(new CharSequence[keptValues.size()]));
    }

    private static void setSelectedPlayerSummary(final ListPreference players) {
        final CharSequence[] entries = players.getEntries();
        final int index = players.findIndexOfValue(players.getValue());
        // findIndexOfValue gives -1 for a value not in the list, which leaves the summary
        // unchanged.
        if (index < entries.length && index >= 0) {
            players.setSummary(entries[index].toString());
        }
    }

    public static int getDefaultPlayerCode(final Bundle filter, final Context context) {
        final List<String> available = getPlayersAvailable(filter, context);
        final String defaultPlayer = getDefaultPlayer(filter, available);
        // Maps only the player name, so extended_vlc gives the plain mediacodec type whatever the
        // decoders are.
        return PLAYER_EXTENDED_MEDIACODEC.equals(defaultPlayer) ?
                PlayerUtils.PLAYER_TYPE_MEDIACODEC :
                PLAYER_EXTENDED_OMX.equals(defaultPlayer) ? PlayerUtils.PLAYER_TYPE_OMX : PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM;
    }

    public static Bundle getDefaultExtras() {
        // Builds a new Bundle on each call, listing standart_hls then standart_rtsp, so callers
        // may change it freely.
        final ArrayList<String> res = new ArrayList<>(2);
        res.add(PLAYER_STANDART_HLS);
        res.add(PLAYER_STANDART_RTSP);
        final Bundle extras = new Bundle();
        extras.putStringArrayList(KEY_AVAILABLE_PLAYERS, res);
        return extras;
    }

}
