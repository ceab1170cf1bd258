/*
 * Sets up developer tooling whenever this receiver gets a broadcast. It registers named console
 * commands with DevConsole and fills three DevMenu categories, ordered 0, 1 and 3, with read-only
 * facts, editable player settings and a test action. Several commands and menu options share
 * static helpers, so both routes change the same PlayerUtils settings. Option getters read live
 * values each time they are called. The player test launches a separate test package, or its
 * market page when that package is not installed.
 */
package com.talnemex.baselib.recievers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.talnemex.api.ServerUrl;
import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.bugsnag.AppBugsnag;
import com.talnemex.tools.dev.SimpleToast;
import com.talnemex.tools.dev.console.Command;
import com.talnemex.tools.dev.console.DevConsole;
import com.talnemex.tools.dev.console.ResetPreferenceCommand;
import com.talnemex.tools.dev.console.SetUrlCommand;
import com.talnemex.tools.dev.console.SetUrlPrefixCommand;
import com.talnemex.tools.dev.menu.DevMenu;
import com.talnemex.tools.dev.menu.options.ActionOption;
import com.talnemex.tools.dev.menu.options.ConstantOption;
import com.talnemex.tools.dev.menu.options.EditableBooleanOption;
import com.talnemex.tools.dev.menu.options.EditableTextOption;
import com.talnemex.tools.dev.menu.options.TextOption;
import com.talnemex.tools.dev.menu.options.TextPreferenceOption;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.PlayerTestMode;
import com.talnemex.utils.Util;
import com.talnemex.utils.hud.HudDebug;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DebugConsoleInit extends BroadcastReceiver {

    /**
     * Package of the separate player test app; TEST_APP_MARKET_NAME is its market page, used when
     * the package has no launch intent.
     */
    private static final String TEST_APP_NAME = "com.talnemex.test";
    private static final String TEST_APP_MARKET_NAME = "market://details?id=" + TEST_APP_NAME;

    /**
     * Grace period in milliseconds during which DebugWindowOption reports the window as on after a
     * request to open it.
     */
    private static final int DEBUG_VIEW_STARTING_DELAY = 1000;
    /**
     * Also the fallback when parsing the auto-erase, render and player-type arguments, so input
     * that does not parse becomes 0.
     */
    private static final int DEF_PLAYER_TYPE = 0;

    /**
     * Runs in full on every broadcast received, registering all commands and options again each
     * time.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        /****************** Register commands *********************/

        DevConsole.getInstance()
                .registerCommand("dbg", new ShowDebugWindow())
                .registerCommand("volume", new SetVolumeBoost())
                .registerCommand("testing", new RunTest())
                .registerCommand("test", new SetBugsnagTestMode())
                .registerCommand("testmode", new SwitchTestmode())
                .registerCommand("prender", new SwitchPlayerRender())
                .registerCommand("pinfo", new SwitchPlayerInfo())
                .registerCommand("setp", new SwitchPlayer())
                .registerCommand("did", new ShowDeviceIdCommand())
                .registerCommand("dev-host-set", new SetUrlCommand(ServerUrl.getInstance(), "New host"))
                .registerCommand("dev-host-default", new ResetPreferenceCommand(ServerUrl.getInstance(), "New host"))
                .registerCommand("api", new SetUrlPrefixCommand(ServerUrl.getInstance(), "New host"));

        /****************** Register options **********************/

        DevMenu.getInstance()
                .getCategory("general")
                .setOrder(0)
                .setTitleRes(R.string.dev_menu_general)
                .addOption(new ConstantOption(R.string.dev_menu_app_version, Util.getVersionNameFull(context)))
                .addOption(new TextPreferenceOption(R.string.dev_menu_server_url_label, ServerUrl.getInstance()));

        // Model and manufacturer are fixed when they are registered, while the timezone, device id
        // and content authority id are recomputed each time the option text is read.
        DevMenu.getInstance()
                .getCategory("device")
                .setOrder(1)
                .setTitleRes(R.string.dev_menu_device)
                .addOption(new ConstantOption(R.string.dev_menu_model, Build.MODEL))
                .addOption(new ConstantOption(R.string.dev_menu_manufacturer, Build.MANUFACTURER))
                .addOption(
                        new TextOption(R.string.dev_menu_timezone) {
                            @Override
                            public String getText() {
                                // A new formatter is built on each call with the current default
                                // locale and time, so a timezone change shows the next time the
                                // menu reads it.
                                SimpleDateFormat format = new SimpleDateFormat("ZZZZ", Locale.getDefault());
                                return format.format(System.currentTimeMillis());
                            }
                        }
                )
                .addOption(
                        new TextOption(R.string.dev_menu_device_id) {
                            @Override
                            public String getText() {
                                return ApplicationBase.getInstance().getDeviceId_2();
                            }
                        }
                )
                .addOption(
                        new TextOption(R.string.dev_menu_vcas) {
                            @Override
                            public String getText() {
                                return ApplicationBase.getInstance().getContentAuthoritySystemId();
                            }
                        }
                );

        // Order 3 places the player category after general (0) and device (1).
        DevMenu.getInstance()
                .getCategory("player")
                .setOrder(3)
                .setTitleRes(R.string.dev_menu_player)
                .addOption(new DebugWindowOption())
                .addOption(new PlayerTypeOption())
                .addOption(new PlayerRenderOption())
                .addOption(new PlayerInfoEnabledOption())
                .addOption(new PlayerVolumeBoolstOption())
                .addOption(new ActionOption(R.string.dev_menu_run_player_test) {
                    @Override
                    public void run() {
                        runPlayerTest();
                    }
                });
    }

    /**
     * The fallback toggles the current state: 0 becomes 100 and any positive boost becomes 0. A
     * parsed value replaces the fallback and is capped at 200. Example: with boost 0, args "150"
     * gives 150 and args "500" gives 200; with boost 100 and the fallback used, the result is 0.
     * Returns the stored value.
     */
    private static int setPlayerVolumeBoost(String args) {
        int boost = PlayerUtils.getVolumeBoost();
        boost = (boost > 0) ? 0 : 100;
        boost = Util.parseInt(args, boost);
        boost = (boost > 200) ? 200 : boost;
        PlayerUtils.setVolumeBoost(boost);
        return boost;
    }

    private static void runPlayerTest() {
        // An activity is needed to start from; when there is none, nothing happens.
        Context context = LastStartedActivityLink.getActivity();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                // Null when the test package is not installed, which leads to the market page
                // instead.
                Intent tvIntent = pm.getLaunchIntentForPackage(TEST_APP_NAME);
                if (tvIntent != null) {
                    context.startActivity(tvIntent);
                } else {
                    tvIntent = new Intent(Intent.ACTION_VIEW);
                    tvIntent.setData(Uri.parse(TEST_APP_MARKET_NAME));
                    // NEW_TASK lets the market page open in a task of its own.
                    tvIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(tvIntent);
                }
            } catch (ActivityNotFoundException e) {
            }
        }

    }

    private static void setPlayer(int newPlayerType) {
        // Reporting is turned on only for positive player types, so type 0 turns it off.
        PlayerUtils.needReport(newPlayerType > 0);
        PlayerUtils.setPlayerType(newPlayerType);
        // The DRM player type gets the same number, so the two always change together here.
        PlayerUtils.setDRMPlayerType(newPlayerType);
    }

    private static void setPlayerInfoEnabled(boolean enabled) {
        PlayerUtils.setPlayerInfo(enabled ? PlayerUtils.PLAYER_INFO_ENABLE_SHOW : PlayerUtils.PLAYER_INFO_DISABLE);
    }

    private static final class ShowDebugWindow implements Command {
        @Override
        public void run(String args) {
            // The argument is the auto-erase value passed to the HUD; when none is given it falls
            // back to DEF_PLAYER_TYPE, which is 0.
            int autoErase = Util.parseInt(args, DEF_PLAYER_TYPE);
            HudDebug.getInstance().showDebugWindow(ApplicationBase.getInstance(), autoErase);
        }
    }

    private static final class DebugWindowOption extends EditableBooleanOption {

        /**
         * Time of the last request made while the window was closed; 0 when the last request came
         * while it was open.
         */
        private long mLastEnableTimestamp;

        public DebugWindowOption() {
            super(R.string.dev_menu_window_label);
        }

        @Override
        public boolean getValue() {
            // Example: a request at time T while the window is closed makes this true until T+1000
            // ms, even before the HUD opens; after that only the HUD state counts.
            return HudDebug.getInstance().isDebugWindowOpened() || System.currentTimeMillis() - mLastEnableTimestamp < DEBUG_VIEW_STARTING_DELAY;
        }

        @Override
        public void setValue(boolean value) {
            // The value argument is not consulted: the current HUD state alone decides the
            // timestamp, and showDebugWindow is called either way with auto-erase 0.
            if (HudDebug.getInstance().isDebugWindowOpened()) {
                mLastEnableTimestamp = 0;
            } else {
                mLastEnableTimestamp = System.currentTimeMillis();
            }
            HudDebug.getInstance().showDebugWindow(ApplicationBase.getInstance(), 0);
        }
    }

    private static final class SwitchPlayer implements Command {
        @Override
        public void run(String args) {
            int newPlayerType = Util.parseInt(args, DEF_PLAYER_TYPE);
            setPlayer(newPlayerType);
            // The player name is read back from PlayerUtils after setPlayer, so the toast shows
            // the stored type.
            SimpleToast.show("Player: " + String.valueOf(newPlayerType) + " (" + PlayerUtils.getPlayerName() + ")");
        }
    }

    private static final class SwitchPlayerRender implements Command {
        @Override
        public void run(String args) {
            int render = PlayerUtils.getPlayerRender();
            // Any render other than the surface switches to the surface.
            render = (render == PlayerUtils.PLAYER_RENDER_SURFACE) ? PlayerUtils.PLAYER_RENDER_SURFACE_TEXTURE : PlayerUtils.PLAYER_RENDER_SURFACE;
            PlayerUtils.setPlayerRender(render);
            // The render is read back after it is stored, so the toast shows the saved value.
            SimpleToast.show("Player render: " + Integer.toString(PlayerUtils.getPlayerRender()));
        }
    }

    private static final class SwitchPlayerInfo implements Command {
        @Override
        public void run(String args) {
            // The new state is the inverse of the current one and goes through
            // setPlayerInfoEnabled, the same path PlayerInfoEnabledOption uses.
            boolean enableInfo = !PlayerUtils.hasPlayerInfo();
            setPlayerInfoEnabled(enableInfo);
            SimpleToast.show("Player info: " + (enableInfo ? "enabled!" : "disabled!"));
        }
    }

    private static final class SwitchTestmode implements Command {
        @Override
        public void run(String args) {
            // Flips the shared PlayerTestMode flag and reports the new state.
            if (PlayerTestMode.getInstance().getValue()) {
                PlayerTestMode.getInstance().setValue(false);
                SimpleToast.show("Test mode disabled");
            } else {
                PlayerTestMode.getInstance().setValue(true);
                SimpleToast.show("Test mode enabled");
            }
        }
    }

    private static final class SetBugsnagTestMode implements Command {
        @Override
        public void run(String args) {
            AppBugsnag.bugsnagEnableTestingStage();
            SimpleToast.show("Now press play, please");
        }
    }

    private static final class RunTest implements Command {
        @Override
        public void run(String args) {
            runPlayerTest();
        }
    }

    private static final class SetVolumeBoost implements Command {
        @Override
        public void run(String args) {
            int boost = setPlayerVolumeBoost(args);
            // A zero boost reads as disabled, and positive values show as a percentage, e.g.
            // "Volume boost: 150%".
            SimpleToast.show((boost > 0) ? "Volume boost: " + String.valueOf(boost) + "%" :
                    "Volume boost disabled");
        }
    }

    private static final class ShowDeviceIdCommand implements Command {

        @Override
        public void run(String args) {
            Activity activity = LastStartedActivityLink.getActivity();
            // A dialog needs a live activity window, so a missing or finishing activity is
            // skipped.
            if (activity != null && !activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Device ID")
                        .setMessage(ApplicationBase.getInstance().getDeviceId_2())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    private static final class PlayerTypeOption extends EditableTextOption {

        public PlayerTypeOption() {
            super(R.string.dev_menu_player_type);
        }

        @Override
        public String getText() {
            // The display text is the player name, while getValue gives the numeric type that
            // setValue parses.
            return PlayerUtils.getPlayerName();
        }

        @Override
        public void setValue(String value) {
            int newPlayerType = Util.parseInt(value, DEF_PLAYER_TYPE);
            // Uses the same path as the setp console command, so the report flag and the DRM type
            // change too.
            setPlayer(newPlayerType);
        }

        @Override
        public String getValue() {
            return String.valueOf(PlayerUtils.getPlayerType());
        }
    }

    private static final class PlayerRenderOption extends EditableTextOption {

        public PlayerRenderOption() {
            super(R.string.dev_menu_player_renderer);
        }

        @Override
        public void setValue(String value) {
            int newPlayerType = Util.parseInt(value, DEF_PLAYER_TYPE);
            // Any parsed integer is stored as the render, including values that getText shows as
            // "unknown".
            PlayerUtils.setPlayerRender(newPlayerType);
        }

        @Override
        public String getText() {
            String text;
            // Only the two known renders have names; other values display as "unknown".
            switch (PlayerUtils.getPlayerRender()) {
                case PlayerUtils.PLAYER_RENDER_SURFACE:
                    text = "surface";
                    break;
                case PlayerUtils.PLAYER_RENDER_SURFACE_TEXTURE:
                    text = "texture";
                    break;
                default:
                    text = "unknown";
            }
            return text;
        }

        @Override
        public String getValue() {
            return String.valueOf(PlayerUtils.getPlayerRender());
        }
    }

    private static final class PlayerInfoEnabledOption extends EditableBooleanOption {

        public PlayerInfoEnabledOption() {
            super(R.string.dev_menu_player_info_enabled);
        }

        @Override
        public boolean getValue() {
            // Shares its state with the pinfo console command.
            return PlayerUtils.hasPlayerInfo();
        }

        @Override
        public void setValue(boolean value) {
            setPlayerInfoEnabled(value);
        }
    }

    private static final class PlayerVolumeBoolstOption extends EditableTextOption {

        public PlayerVolumeBoolstOption() {
            super(R.string.dev_menu_player_volume_boost);
        }

        @Override
        public String getText() {
            return String.valueOf(PlayerUtils.getVolumeBoost());
        }

        @Override
        public void setValue(String value) {
            // Applies the same toggle fallback and 200 cap as the volume console command; the
            // returned value is not used here.
            setPlayerVolumeBoost(value);
        }
    }
}
