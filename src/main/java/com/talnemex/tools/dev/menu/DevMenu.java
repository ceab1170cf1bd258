/*
 * Keeps one process-wide registry of dev-menu categories keyed by string, plus an on/off flag
 * stored as a boolean preference. Callers fill categories through getCategory, and DevMenuAdapter
 * reads them back through getCategories sorted by order. show launches the menu activity from the
 * last started activity only while the flag is on. Each change of the flag sends
 * ACTION_STATUS_CHANGED as a local broadcast.
 */
package com.talnemex.tools.dev.menu;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.talnemex.tools.preferences.BooleanPreference;
import com.talnemex.tools.preferences.TvPreference;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DevMenu {

    public static final String CATEGORY_GENERAL = "general";
    public static final String CATEGORY_DEVICE = "device";
    public static final String CATEGORY_LOG = "log";
    public static final String CATEGORY_PLAYER = "player";
    public static final String CATEGORY_AD = "advertisement";

    public static final int ORDER_GENERAL = 0;
    public static final int ORDER_DEVICE = 1;
    public static final int ORDER_LOG = 2;
    public static final int ORDER_PLAYER = 3;
    public static final int ORDER_AD = 4;

    public static final String ACTION_STATUS_CHANGED = "action_dev_menu_status_changed";
    private static final String PREF_DEV_MENU_ENABLED = "pref_dev_menu_enabled";

    private static DevMenu sInstance;
    private final HashMap<String, DevCategory> mCategoryHashMap = new HashMap<>();
    /**
     * Fires whenever the stored value changes and sends the intent through the app-local broadcast
     * manager, not system-wide.
     */
    private final BooleanPreference mPreferenceEnabled = new BooleanPreference(PREF_DEV_MENU_ENABLED, new TvPreference.OnPreferenceChangedListener() {
        @Override
        public void onPreferenceChanged() {
            TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(ACTION_STATUS_CHANGED));
        }
    });
    private Class<? extends Activity> mMenuActivityClass = DevMenuActivity.class;

    private DevMenu() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DevMenu getInstance() {
        if (sInstance == null) {
            sInstance = new DevMenu();
        }
        return sInstance;
    }

    /**
     * Never returns null: an unknown key creates and registers an empty category, so repeated
     * calls with one key hand out the same object.
     */
    @NonNull
    public DevCategory getCategory(String key) {
        DevCategory devCategory = mCategoryHashMap.get(key);
        if (devCategory == null) {
            devCategory = new DevCategory();
            mCategoryHashMap.put(key, devCategory);
        }
        return devCategory;
    }

    /**
     * Sorts a fresh copy of the values, so callers get a snapshot ordered by getOrder ascending.
     * The sort is stable, so categories with equal order keep HashMap iteration order, which is
     * unspecified.
     */
    public Collection<DevCategory> getCategories() {
        final ArrayList<DevCategory> devCategories = new ArrayList<>(mCategoryHashMap.values());
        Collections.sort(devCategories, CATEGORY_COMPARATOR);
        return devCategories;
    }

    public BooleanPreference getPreferenceEnabled() {
        return mPreferenceEnabled;
    }

    public boolean isDevMenuEnabled() {
        return mPreferenceEnabled.getValue();
    }

    public void setMenuActivityClass(Class<? extends Activity> menuActivityClass) {
        mMenuActivityClass = menuActivityClass;
    }

    /**
     * Does nothing when no activity has been started, it is finishing, the activity class was set
     * to null, or the flag is off.
     */
    public void show() {
        final Activity activity = LastStartedActivityLink.getActivity();
        if (activity != null && !activity.isFinishing() && mMenuActivityClass != null && mPreferenceEnabled.getValue()) {
            activity.startActivity(new Intent(activity, mMenuActivityClass));
        }
    }

    private static final Comparator<DevCategory> CATEGORY_COMPARATOR = new Comparator<DevCategory>() {
        @Override
        public int compare(DevCategory lhs, DevCategory rhs) {
            return compare(lhs.getOrder(), rhs.getOrder());
        }

        private int compare(int lhs, int rhs) {
            // Compares without subtracting, because lhs - rhs overflows for large values such as
            // the MAX_VALUE default. For example, 0 against Integer.MAX_VALUE gives -1 here.
            return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
        }
    };
}
