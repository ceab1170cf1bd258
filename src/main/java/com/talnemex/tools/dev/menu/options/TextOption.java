package com.talnemex.tools.dev.menu.options;

import com.talnemex.tools.dev.menu.DevOption;

public abstract class TextOption extends DevOption {
    public TextOption(int titleRes) {
        super(titleRes);
    }

    @Override
    public int getType() {
        // Type code 1 marks read-only text rows. EditableTextOption overrides it with 2.
        return 1;
    }

    public abstract String getText();
}
