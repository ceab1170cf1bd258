/*
 * When its broadcast arrives, sets the default of the log-enabled preference to true and registers
 * two ways to send logs. One is a "send-log" dev console command and the other an action in the
 * dev menu's log category. Both call LogSender.sendLog() with the last started activity.
 */
package com.talnemex.logcat.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.logcat.R;
import com.talnemex.tools.dev.console.Command;
import com.talnemex.tools.dev.console.DevConsole;
import com.talnemex.tools.dev.menu.DevMenu;
import com.talnemex.tools.dev.menu.options.ActionOption;
import com.talnemex.utils.LogTv;

public class LibraryInit extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogTv.getEnabledPreference().setDefaultValue(true);
        DevConsole.getInstance().registerCommand("send-log", new Command() {
            @Override
            public void run(String command) {
                LogSender.sendLog();
            }
        });
        DevMenu.getInstance().getCategory(DevMenu.CATEGORY_LOG).addOption(new ActionOption(R.string.dev_menu_send_log) {
            @Override
            public void run() {
                LogSender.sendLog();
            }
        });
    }
}
