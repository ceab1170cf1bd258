/*
 * Applies loaded player extras to the saved player preferences as an Rx action. Each call either
 * resets the player to the filter's default or only applies the filter's settings and adaptive
 * flag. A reset happens when the app version changed, the saved player is no longer available, or
 * the filter hash differs from the saved one. The version and hash are kept in preferences so that
 * a reset happens once per change.
 */
package com.talnemex.tv.player.info;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;

import java.util.List;

import rx.functions.Action1;

public class PlayerInfoPreferenceUpdater implements Action1<Bundle> {

    private static final String PREF_KEY_FILTER_APP_VERSION = "filter_application_version";
    private static final String PREF_KEY_FILTER_HASH = "filter_hash";

    @Override
    public void call(final Bundle playerExtras) {
        final Bundle extras;
        // A null argument is treated as an empty Bundle, so the checks below see no filter
        // players.
        if (playerExtras != null) {
            extras = playerExtras;
        } else {
            extras = Bundle.EMPTY;
        }
        final ApplicationBase appBase = ApplicationBase.getInstance();
        boolean setPlayerToDefault = false;
        // The version check runs first and saves the new version; because of the short-circuit,
        // the availability check is skipped when the version changed.
        if (needToSetDefaultPlayer(appBase) || needToSetDefaultPlayer(extras, appBase)) {
            setPlayerToDefault = true;
        }
        if (setPlayerToDefault) {
            setDefaultPlayer(extras, appBase);
        } else {
            // false keeps the user's saved startup bandwidth; only a reset applies the filter's
            // bw= value.
            PlayerInfoUtils.setPlayerSettings(PlayerInfoUtils.getSettings(extras), false);
            PlayerInfoUtils.setAdaptiveIgnoreFlag(extras);
        }
        LogTv.d(this, "default player: ", PreferenceUtil.getString(appBase.getString(R.string.switch_player)));
    }

    private boolean needToSetDefaultPlayer(final Bundle info, final Context appBase) {
        final String selectedPlayer = PreferenceUtil.getString(appBase.getString(R.string.switch_player));
        final List<String> players = PlayerInfoUtils.getPlayersAvailable(info, appBase);
        LogTv.d(this, "available players: ", players);
        boolean need = PlayerInfoUtils.checkIfSelectionInvalid(selectedPlayer, players);
        if (!need) {
            // The saved hash defaults to -1 and the filter hash to 0, so a first run with no saved
            // hash resets even when the filter has no hash, since -1 != 0.
            final int savedFilterHash = PreferenceUtil.getInt(PREF_KEY_FILTER_HASH, -1);
            final int filterHash = info.getInt(PREF_KEY_FILTER_HASH, 0);
            need = savedFilterHash != filterHash;
        }
        return need;
    }

    private boolean needToSetDefaultPlayer(final Context appBase) {
        boolean res = false;
        final String currentVersion = Util.getVersionName(appBase);
        final String prevVersion = PreferenceUtil.getString(PREF_KEY_FILTER_APP_VERSION);
        // Nothing happens, and nothing is saved, while either version is null.
        if (currentVersion != null && prevVersion != null && !TextUtils.equals(currentVersion, prevVersion)) {
            // set default if application version changes
            res = true;
            PreferenceUtil.setString(PREF_KEY_FILTER_APP_VERSION, currentVersion);
        }
        return res;
    }

    private void setDefaultPlayer(final Bundle info, final Context ctx) {
        final List<String> avPlayers = PlayerInfoUtils.getPlayersAvailable(info, ctx);
        // Without an available-players key in the filter, the player is only switched away from
        // the system type by setExtended, and the filter hash is not saved.
        final boolean hasAvPlayers = info != null && info.containsKey(PlayerInfoUtils.KEY_AVAILABLE_PLAYERS);
        if (hasAvPlayers) {
            final String defPlayer = PlayerInfoUtils.getDefaultPlayer(info, avPlayers);
            final List<String> decoders = PlayerInfoUtils.getDecoders(info);
            final List<String> settings = PlayerInfoUtils.getSettings(info);

            LogTv.d(this, "default player: ", defPlayer, " decoders: ", decoders, " settings: ", settings);

            // getDecoders always returns at least one entry, so get(0) has a value.
            PlayerInfoUtils.setPlayerType(defPlayer, decoders.get(0));
            PlayerInfoUtils.setPlayerSettings(settings, true);
            PlayerInfoUtils.setAdaptiveIgnoreFlag(info);
            PreferenceUtil.setString(ctx.getString(R.string.switch_player), defPlayer);
            PreferenceUtil.saveStringList(ctx.getString(R.string.preferences_decoders), decoders);
            PreferenceUtil.setInt(PREF_KEY_FILTER_HASH, info.getInt(PREF_KEY_FILTER_HASH, 0));
        } else {
            setExtended();
        }
    }

    /**
     * Moves a player that is on the system type to the mediacodec type; the system type is also
     * the fallback passed to getPlayerType.
     */
    private static void setExtended() {
        final int currentPlayer = PlayerUtils.getPlayerType(PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM);
        if (currentPlayer == PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM) {
            PlayerUtils.setPlayerType(PlayerUtils.PLAYER_TYPE_MEDIACODEC);
        }
    }

}
