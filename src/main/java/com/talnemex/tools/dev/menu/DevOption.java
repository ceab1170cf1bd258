/*
 * Base for every dev-menu row: holds a title string resource fixed at construction, while getType
 * tells DevMenuAdapter which layout and holder to use.
 */
package com.talnemex.tools.dev.menu;

import android.support.annotation.StringRes;

public abstract class DevOption {

    public static final int TYPE_ACTION = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_EDITABLE_TEXT = 2;
    public static final int TYPE_EDITABLE_BOOLEAN = 3;

    @StringRes
    private final int mTitleRes;

    public DevOption(int titleRes) {
        mTitleRes = titleRes;
    }

    public int getTitleRes() {
        return mTitleRes;
    }

    public abstract int getType();
}
