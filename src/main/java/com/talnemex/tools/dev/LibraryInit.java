/*
 * Broadcast receiver that, on any received intent, registers developer console commands and adds a
 * log category with an enable switch to the dev menu. The commands toggle logging, turn the dev
 * menu on or off, and show it. Commands go into the DevConsole singleton, so a repeated broadcast
 * re-registers the same names, replacing earlier entries. The dm-enable command turns the menu on
 * only when its argument matches a code derived from the current day and hour.
 */
package com.talnemex.tools.dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.tools.dev.console.Command;
import com.talnemex.tools.dev.console.DevConsole;
import com.talnemex.tools.dev.console.SetPreferenceCommand;
import com.talnemex.tools.dev.menu.DevMenu;
import com.talnemex.tools.dev.menu.options.BooleanPreferenceOption;
import com.talnemex.utils.LogTv;

import java.util.Calendar;

public class LibraryInit extends BroadcastReceiver{
    private static final String SALT = "alwo";

    @Override
    public void onReceive(Context context, Intent intent) {
        DevConsole.getInstance().registerCommand("log-enable",
                new SetPreferenceCommand<>(LogTv.getEnabledPreference(), true, "log enabled"))
                .registerCommand("log-disable",
                        new SetPreferenceCommand<>(LogTv.getEnabledPreference(), false, "log disabled"))
                .registerCommand("dm-enable", new EnableDevMenuCommand())
                .registerCommand("dm-disable", new SetPreferenceCommand<>(DevMenu.getInstance().getPreferenceEnabled(), false, "Dev menu disabled"))
                .registerCommand("dm", new Command() {
                    @Override
                    public void run(String value) {
                        DevMenu.getInstance().show();
                    }
                });

        DevMenu.getInstance().getCategory(DevMenu.CATEGORY_LOG)
                .setOrder(DevMenu.ORDER_LOG)
                .setTitleRes(R.string.dev_menu_log)
                .addOption(new BooleanPreferenceOption(R.string.dev_menu_log_enabled, LogTv.getEnabledPreference()));
    }

    private static final class EnableDevMenuCommand implements Command {
        @Override
        public void run(String value) {
            Calendar c = Calendar.getInstance();
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            // The code comes from day of month plus hour of day, a value from 1 to 54. Its tens
            // digit goes before SALT and its ones digit after it. For example, day 15 at hour 9
            // gives 24, so prefix "2" and postfix "4". The code changes every hour and follows the
            // device's local time.
            int dayHour = day + hour;
            String prefix = String.valueOf(dayHour / 10);
            String postfix = String.valueOf(dayHour % 10);
            if(TextUtils.equals(value, prefix + SALT + postfix)) {
                DevMenu.getInstance().getPreferenceEnabled().setValue(true);
                SimpleToast.show("Dev menu enabled");
            } else {
                SimpleToast.show("Wrong dev code!");
            }
        }
    }
}
