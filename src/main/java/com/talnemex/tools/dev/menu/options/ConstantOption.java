/*
 * Read-only text row that always shows the fixed string given at construction.
 */
package com.talnemex.tools.dev.menu.options;

public class ConstantOption extends TextOption {
    private final String mConstant;

    public ConstantOption(int titleRes, String constant) {
        super(titleRes);
        mConstant = constant;
    }

    @Override
    public String getText() {
        return mConstant;
    }
}
