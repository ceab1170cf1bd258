/*
 * Base for text rows: subclasses provide getText, and the type is TYPE_TEXT unless a subclass
 * overrides getType.
 */
package com.talnemex.tools.dev.menu.options;

import com.talnemex.tools.dev.menu.DevOption;

public abstract class TextOption extends DevOption {
    public TextOption(int titleRes) {
        super(titleRes);
    }

    @Override
    public int getType() {
        // Read-only text rows; EditableTextOption overrides this.
        return TYPE_TEXT;
    }

    public abstract String getText();
}
