/*
 * Default deprecated-syntax handler of DevConsole. Instead of running the command, it shows a
 * dialog on the last started activity with the corrected "#command param" form. When there is no
 * such activity, or it is finishing, nothing happens.
 */
package com.talnemex.tools.dev.console;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.talnemex.tools.dev.R;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

public class DeprecatedSyntaxNotifier implements DeprecatedSyntaxHandler {
    @Override
    public void notifyDeprecated(String fixedCommand) {
        final Activity activity = LastStartedActivityLink.getActivity();
        if (activity != null && !activity.isFinishing()) {
            String msg = activity.getString(R.string.debug_tools_deprecated_console_command_message, fixedCommand);

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.debug_tools_deprecated_console_command_title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
