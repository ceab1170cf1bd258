/*
 * Holds one menu section: a title string resource, a sort order and the options added to it, with
 * setters that return the instance so calls can be chained.
 */
package com.talnemex.tools.dev.menu;

import android.support.annotation.StringRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DevCategory {

    private final ArrayList<DevOption> mOptions = new ArrayList<>();
    @StringRes
    private int mTitleRes;
    /**
     * Defaults to the largest int, so a category whose order is never set sorts after every
     * category that has one.
     */
    private int mOrder = Integer.MAX_VALUE;

    public DevCategory setTitleRes(int titleRes) {
        mTitleRes = titleRes;
        return this;
    }

    public DevCategory setOrder(int order) {
        mOrder = order;
        return this;
    }

    public int getOrder() {
        return mOrder;
    }

    public DevCategory addOption(DevOption option) {
        mOptions.add(option);
        return this;
    }

    public int getTitleRes() {
        return mTitleRes;
    }

    public Collection<DevOption> getOptions() {
        return Collections.unmodifiableCollection(mOptions);
    }
}
