/*
 * Console command that stores its argument as a string preference, or restores the default when
 * the argument is null or empty, then toasts the description and the stored value. Subclasses use
 * mPreference to build the value they pass to run.
 */
package com.talnemex.tools.dev.console;

import android.text.TextUtils;

import com.talnemex.tools.dev.SimpleToast;
import com.talnemex.tools.preferences.StringPreference;

public class SetStringPreferenceCommand implements Command {
    private final String mDescription;
    protected final StringPreference mPreference;

    public SetStringPreferenceCommand(StringPreference pref) {
        this(pref, null);
    }

    public SetStringPreferenceCommand(StringPreference pref, String description) {
        mPreference = pref;
        mDescription = description;
    }

    @Override
    public void run(String value) {
        if(TextUtils.isEmpty(value)) {
            mPreference.resetDefault();
        } else {
            mPreference.setValue(value);
        }
        SimpleToast.show(mDescription + ": " + mPreference.getValue());
    }
}
