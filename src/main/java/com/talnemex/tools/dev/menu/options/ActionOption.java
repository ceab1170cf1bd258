/*
 * Base for developer-menu rows that perform an action: getType reports TYPE_ACTION and subclasses
 * supply run().
 */
package com.talnemex.tools.dev.menu.options;

import com.talnemex.tools.dev.menu.DevOption;

public abstract class ActionOption extends DevOption {
    public ActionOption(int titleRes) {
        super(titleRes);
    }

    @Override
    public int getType() {
        // Action rows are performed through run().
        return TYPE_ACTION;
    }

    public abstract void run();
}
