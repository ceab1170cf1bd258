/*
 * Console command that ignores its argument, restores the preference's default and toasts the
 * template followed by the resulting value.
 */
package com.talnemex.tools.dev.console;

import com.talnemex.tools.dev.SimpleToast;
import com.talnemex.tools.preferences.IPreference;

public class ResetPreferenceCommand implements Command {
    private final IPreference mPreference;
    private final String mMessageTemplate;

    public ResetPreferenceCommand(IPreference pref, String messageTemplate) {
        mPreference = pref;
        mMessageTemplate = messageTemplate;
    }

    @Override
    public void run(String value) {
        mPreference.resetDefault();
        SimpleToast.show(mMessageTemplate + mPreference.getValue());
    }
}
