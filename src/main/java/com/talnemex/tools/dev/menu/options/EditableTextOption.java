/*
 * Editable text row whose getValue returns getText(), so subclasses implement getText for reading
 * and setValue for writing.
 */
package com.talnemex.tools.dev.menu.options;

public abstract class EditableTextOption extends TextOption {
    public EditableTextOption(int titleRes) {
        super(titleRes);
    }

    public String getValue() {
        return getText();
    }

    @Override
    public int getType() {
        return TYPE_EDITABLE_TEXT;
    }

    public abstract void setValue(String value);
}
