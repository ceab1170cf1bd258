package com.talnemex.tools.dev.console;

import android.text.TextUtils;

import com.talnemex.tools.preferences.StringPreference;

public class SetUrlPrefixCommand extends SetUrlCommand {
    public static final String PREFIX_SPLITTER = "-";
    public static final String SCHEME_END = "//";

    public SetUrlPrefixCommand(StringPreference pref) {
        this(pref, null);
    }

    public SetUrlPrefixCommand(StringPreference pref, String messageTemplate) {
        super(pref, messageTemplate);
    }

    @Override
    public void run(String value) {
        final String defaultValue = mPreference.getDefault();
        if (TextUtils.isEmpty(value)) {
            super.run(defaultValue);
        } else {
            // replaceFirst reads the argument as replacement text, so "$" or "\" in it are
            // interpreted rather than copied. A default without "//" comes through unchanged.
            super.run(defaultValue.replaceFirst(SCHEME_END, SCHEME_END + value + PREFIX_SPLITTER));
        }
    }
}
