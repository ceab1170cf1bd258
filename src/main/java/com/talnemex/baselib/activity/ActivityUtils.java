package com.talnemex.baselib.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talnemex.utils.LogTv;

/**
 * Typed fragment lookups.
 */
public class ActivityUtils {

    /**
     * Returns null when the manager is null, no fragment has this id, or it is not of frClass.
     */
    public static <T> T findFragmentById(FragmentManager manager, int id, Class<T> frClass) {
        return manager == null ? null : cast(manager.findFragmentById(id), frClass);
    }

    /**
     * Returns null when the manager is null, no fragment has this tag, or it is not of frClass.
     */
    public static <T> T findFragmentByTag(FragmentManager manager, String tag, Class<T> frClass) {
        return manager == null ? null : cast(manager.findFragmentByTag(tag), frClass);
    }

    private static <T> T cast(Fragment fragment, Class<T> frClass) {
        T result = null;
        if (fragment != null) {
            if (!frClass.isInstance(fragment)) {
                LogTv.d(fragment, " Should implement ", frClass.getCanonicalName());
            } else {
                result = frClass.cast(fragment);
            }
        }
        return result;
    }
}
