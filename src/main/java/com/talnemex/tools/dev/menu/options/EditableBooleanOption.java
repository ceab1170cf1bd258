/*
 * Base for toggle rows: it reports TYPE_EDITABLE_BOOLEAN, and subclasses decide where the boolean
 * is read from and written to.
 */
package com.talnemex.tools.dev.menu.options;

import com.talnemex.tools.dev.menu.DevOption;

public abstract class EditableBooleanOption extends DevOption {
    public EditableBooleanOption(int titleRes) {
        super(titleRes);
    }

    @Override
    public int getType() {
        return TYPE_EDITABLE_BOOLEAN;
    }

    public abstract boolean getValue();

    public abstract void setValue(boolean value);
}
