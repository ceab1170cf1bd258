/*
 * Works out which feature-announcement screens the user has not yet seen, using layout resources
 * named new_feature_<version>_<n>, and records when they were seen. The singleton builds its list
 * once, on the first get, from the stored seen value and the app version name. The ordered getters
 * map a 1-based index in that list to the ids of its layout, title string and description string.
 * setNewFeaturesSeen stores a value for the newest listed version and empties the list, so the
 * counters read zero for the rest of the process.
 */
package com.talnemex.utils;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for tracking new features in app
 */
public class FeaturesUtil {

    /**
     * Preference key for the scaled value from getSeenVersion; when it is absent, 0 is read, so
     * every version with layouts counts as new.
     */
    private static final String NEW_FEATURES_SEEN_INT_KEY = "new_features_seen_int";

    /**
     * Created on the first get call; later calls return it whatever context they pass, so the list
     * is never recomputed in this process.
     */
    private static FeaturesUtil sInstance;
    /**
     * Pairs of (1-based screen number, version prefix), with shorter prefixes first and, within a
     * prefix, screen numbers ascending.
     */
    private final List<Pair<Integer, String>> mVersions;

    private FeaturesUtil(Context ctx) {
        mVersions = calculateNewFeatures(ctx);
    }

    public static FeaturesUtil get(Context ctx) {
        if (sInstance == null) {
            sInstance = new FeaturesUtil(ctx);
        }
        return sInstance;
    }

    public boolean hasNewFeatures() {
        return mVersions.size() > 0;
    }

    public void setNewFeaturesSeen() {
        if (mVersions.size() > 0) {
            // The last entry holds the longest listed prefix, and that one is stored; for entries
            // from "12" and "123" it stores 1230, after which both prefixes count as seen.
            PreferenceUtil.setInt(NEW_FEATURES_SEEN_INT_KEY, getSeenVersion(mVersions.get(mVersions.size() - 1).second));
        }
        // Clearing makes hasNewFeatures false even when nothing was stored above.
        mVersions.clear();
    }

    /**
     * @return new features count in application
     */
    public int getNewFeaturesCount() {
        return mVersions.size();
    }

    /**
     * orderedIndex is 1-based, as in the other ordered getters; the id comes from the <base>_title
     * string resource.
     */
    public int getNewFeaturesOrderedTitleId(Context context, int orderedIndex) {
        String titleName = getOrderedBaseNewFeatureId(orderedIndex) + "_title";
        return context.getApplicationContext().getResources().getIdentifier(titleName, "string", context.getPackageName());
    }

    public int getNewFeaturesOrderedDescriptionId(Context context, int orderedIndex) {
        String titleName = getOrderedBaseNewFeatureId(orderedIndex) + "_description";
        return context.getApplicationContext().getResources().getIdentifier(titleName, "string", context.getPackageName());
    }

    public int getNewFeaturesOrderedFragmentLayoutId(Context context, int orderedIndex) {
        return context.getApplicationContext().getResources().getIdentifier(getOrderedBaseNewFeatureId(orderedIndex), "layout", context.getPackageName());
    }

    /**
     * @return new feature id for ordered new features
     */
    private String getOrderedBaseNewFeatureId(int orderedIndex) {
        return "new_feature_" +
                getNewFeatureOrderedVersionSuffix(orderedIndex);
    }

    /**
     * @return version suffix for feature
     */
    private String getNewFeatureOrderedVersionSuffix(int orderedIndex) {
        // Zero, negative values and values past the list all give an empty suffix, so lookups use
        // the bare name new_feature_.
        if (orderedIndex <= 0 || orderedIndex > mVersions.size()) {
            return "";
        }
        Pair<Integer, String> pair = mVersions.get(orderedIndex - 1);
        return getNewFeatureVersionSuffix(pair.first, pair.second);
    }

    private static String getDefaultVersionForFeatures(Context context) {
        String version = Util.getVersionName(context);
        // Dots are dropped so the version fits resource names, e.g. "1.2.3" becomes "123".
        version = version.replace(".", "");
        return version;
    }

    private static String getNewFeatureVersionSuffix(int major, String baseVersion) {
        return baseVersion + "_" + major;
    }

    /**
     * @return new feature id for appropriate version
     */
    private static String getBaseNewFeatureId(int major, String baseVersion) {
        return "new_feature_" +
                getNewFeatureVersionSuffix(major, baseVersion);
    }

    /**
     * Check for resource id for new feature fragment
     *
     * @return 0 is no resource for new feature fragment, layout id otherwise
     */
    private static int getNewFeaturesFragmentLayoutId(Context context, int major, String baseVersion) {
        // Looks up a layout named, for baseVersion "123" and major 2, new_feature_123_2.
        return context.getApplicationContext().getResources().getIdentifier(getBaseNewFeatureId(major, baseVersion), "layout", context.getPackageName());
    }

    /**
     * Scales by the prefix's length to at least four digits so that prefixes compare on one scale:
     * "09" gives 900, "12" gives 1200, "123" gives 1230 and "1234" stays as it is. Unparseable
     * input gives 0.
     */
    private static int getSeenVersion(String baseVersion) {
        int parsed = 0;
        try {
            parsed = Integer.parseInt(baseVersion);
        } catch (NumberFormatException ignored) {
            return parsed;
        }
        int res = parsed;
        for (int digits = baseVersion.length(); digits < 4; ++digits) {
            res *= 10;
        }
        return res;
    }

    private static List<Pair<Integer, String>> calculateNewFeatures(Context context) {
        // Value written by setNewFeaturesSeen, or 0 if it was never written.
        int prevSeenVersion = PreferenceUtil.getInt(NEW_FEATURES_SEEN_INT_KEY, 0);
        StringBuilder baseVersion = new StringBuilder(getDefaultVersionForFeatures(context));

        List<Pair<Integer, String>> res = new ArrayList<>();

        // Walks the prefixes of the version from longest to shortest, one digit shorter per pass:
        // "123", then "12", then "1".
        while (baseVersion.length() != 0) {
            int major = 1;
            // Counts consecutive layouts from _1 upward with an empty loop body; if
            // new_feature_123_1 and _2 exist, major ends at 3, and a gap stops the count.
            for (;getNewFeaturesFragmentLayoutId(context, major, baseVersion.toString()) != 0; ++major) {}
            if (major == 1) {
                baseVersion.setLength(baseVersion.length() - 1);
                continue;
            }
            // Only prefixes scaled above the stored value are added; with 1200 stored, "123"
            // (1230) is added while "12" (1200) and "1" (1000) are not.
            if (prevSeenVersion < getSeenVersion(baseVersion.toString())) {
                //put features for this version
                --major;
                for (int i = major - 1; i >= 0; --i) {
                    res.add(new Pair<>(i + 1, baseVersion.toString()));
                }
            }
            baseVersion.setLength(baseVersion.length() - 1);
        }
        // Entries were added longest prefix first, each in descending screen order; reversing
        // gives shortest prefix first with screens ascending, the order the ordered getters and
        // setNewFeaturesSeen depend on.
        Collections.reverse(res);
        return res;
    }
}
