package com.talnemex.tools.dev.menu.options;

import com.talnemex.tools.dev.menu.DevOption;

public abstract class EditableBooleanOption extends DevOption {
    public EditableBooleanOption(int titleRes) {
        super(titleRes);
    }

    @Override
    public int getType() {
        // Type code 3 marks boolean rows. Text rows use 1 and editable text rows use 2.
        return 3;
    }

    public abstract boolean getValue();

    public abstract void setValue(boolean value);
}
