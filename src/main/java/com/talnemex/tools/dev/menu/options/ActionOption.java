package com.talnemex.tools.dev.menu.options;

import com.talnemex.tools.dev.menu.DevOption;

public abstract class ActionOption extends DevOption {
    public ActionOption(int titleRes) {
        super(titleRes);
    }

    @Override
    public int getType() {
        // Type code 0 marks action rows, which are performed through run().
        return 0;
    }

    public abstract void run();
}
