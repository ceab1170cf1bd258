/*
 * Turns a console argument into a URL before the string preference command stores it; an empty
 * result still resets the default.
 */
package com.talnemex.tools.dev.console;

import android.text.TextUtils;

import com.talnemex.tools.preferences.StringPreference;

public class SetUrlCommand extends SetStringPreferenceCommand {
    public SetUrlCommand(StringPreference pref) {
        this(pref, null);
    }

    public SetUrlCommand(StringPreference pref, String description) {
        super(pref, description);
    }

    @Override
    public void run(String value) {
        super.run(checkRawUrlString(value));
    }

    protected static String checkRawUrlString(String value) {
        if (TextUtils.isEmpty(value)) {
            value = "";
        } else if(!value.startsWith("http")) {
            int commonScheme = value.indexOf("//");
            if (commonScheme < 0) {
                value = "http://" + value;
            } else {
                value = "http:" + value.substring(commonScheme);
            }
        }
        return value;
    }
}
