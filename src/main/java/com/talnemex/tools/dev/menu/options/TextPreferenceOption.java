/*
 * Editable text row backed by a StringPreference: getText returns the preference's current value,
 * and setValue hands the new string to the preference.
 */
package com.talnemex.tools.dev.menu.options;

import com.talnemex.tools.preferences.StringPreference;

public class TextPreferenceOption extends EditableTextOption {
    private final StringPreference mPreference;

    public TextPreferenceOption(int titleRes, StringPreference preference) {
        super(titleRes);
        mPreference = preference;
    }

    @Override
    public String getText() {
        return mPreference.getValue();
    }

    @Override
    public void setValue(String value) {
        mPreference.setValue(value);
    }
}
