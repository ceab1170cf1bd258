/*
 * Console command bound to one preference and one value at construction. Running it ignores the
 * console argument, stores that fixed value and toasts the message, as the log and dev-menu
 * toggles in LibraryInit do.
 */
package com.talnemex.tools.dev.console;

import com.talnemex.tools.dev.SimpleToast;
import com.talnemex.tools.preferences.TvPreference;

public class SetPreferenceCommand<T> implements Command {
    private final TvPreference<T> mPreference;
    private final String mMessage;
    private T mValue;

    public SetPreferenceCommand(TvPreference<T> pref, T value) {
        this(pref, value, null);
    }

    public SetPreferenceCommand(TvPreference<T> pref, T value, String message) {
        mPreference = pref;
        mValue = value;
        mMessage = message;
    }

    @Override
    public void run(String value) {
        mPreference.setValue(mValue);
        SimpleToast.show(mMessage);
    }
}
