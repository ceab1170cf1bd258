/*
 * Wraps platform calls that differ between API levels, choosing the newer call when an ApiHelper
 * flag or a local SDK_INT check allows it and an older equivalent or a default otherwise. Null
 * views, drawables and bundles are treated as no-ops or return the supplied default. The
 * class-wide NewApi suppression lets newer calls compile; the runtime checks are what keep them
 * off older levels.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

@SuppressLint("NewApi")
public class ApiUtils {
    private static final String     TAG                                         = "ApiUtils";
	/**
	 * Local level thresholds for the wrappers below that do not use ApiHelper.
	 */
	private static final boolean    HAS_WEB_VIEW_ON_PAUSE_RESUME                = Build.VERSION.SDK_INT >= 11;
    private static final boolean    HAS_EXP_LIST_VIEW_EXPAND_GROUP              = Build.VERSION.SDK_INT >= 14;
    private static final boolean    HAS_COLOR_DRAWABLE_GET_COLOR                = Build.VERSION.SDK_INT >= 11;

    /**
     * Returns defaultValue for a null bundle, a missing key or a stored null; both branches give
     * the same result, the fallback just does the null check itself.
     */
    public static String getString(Bundle saveInstanceState, String key, String defaultValue) {
        if(saveInstanceState != null) {
            if (ApiHelper.HAS_BUNDLE_GET_STRING) {
                defaultValue = saveInstanceState.getString(key, defaultValue);
            } else {
                final String testValue = saveInstanceState.getString(key);
                if (testValue != null) {
                    defaultValue = testValue;
                }
            }
        }

        return defaultValue;
    }

    public static int getColor(ColorDrawable colorDrawable, int defaultColor) {
        // Older levels or a null drawable yield defaultColor without touching the drawable.
        return (HAS_COLOR_DRAWABLE_GET_COLOR && colorDrawable != null ? colorDrawable.getColor() : defaultColor);
    }

	public static final void webViewOnResume(WebView webview) {
		if (HAS_WEB_VIEW_ON_PAUSE_RESUME && webview != null)
			webview.onResume();
			
	}

	public static final void webViewOnPause(WebView webview) {
		if (HAS_WEB_VIEW_ON_PAUSE_RESUME && webview != null){
			webview.onPause();
		}
	}

	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            if (ApiHelper.HAS_SET_BACKGROUND) {
                view.setBackground(drawable);
            } else
                view.setBackgroundDrawable(drawable);
        }
	}

	public static final void expandGroup(ExpandableListView expandableList, int position) {
        if (expandableList != null) {
            // From level 14 the group expands with animation; below that the one-argument form is
            // used.
            if (HAS_EXP_LIST_VIEW_EXPAND_GROUP)
                expandableList.expandGroup(position, true);
            else
                expandableList.expandGroup(position);
        }
	}

	public static final boolean isDirty(View view) {
		// Returns false for a null view or on levels below 11.
		if (view != null && Build.VERSION.SDK_INT >= 11)
			return view.isDirty();
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static final void tabletStatusBar(View root, boolean isForHide) {
		// Acts only when system UI visibility exists, no hardware navigation bar is reported and
		// the level is below 19; otherwise the view is left untouched.
		if (ApiHelper.HAS_SET_SYSTEM_UI_VISIBILITY && !ApiHelper.HAS_HARDWARE_NAVIGATION_BAR && Build.VERSION.SDK_INT < 19) {
			if (root != null) {
				final int actualFlags = root.getSystemUiVisibility();
				final int newFlags;
				if (isForHide)
					// means that you don't want "STATUS _BAR_VISIBLE" flags
					newFlags = actualFlags | View.SYSTEM_UI_FLAG_LOW_PROFILE;
				else
					//means that you want "STATUS _BAR_VISIBLE" flag
					newFlags = actualFlags & ~View.SYSTEM_UI_FLAG_LOW_PROFILE;

				// Skips the call when the low-profile bit already matches the request.
				if (actualFlags != newFlags) {
					root.setSystemUiVisibility(newFlags);
				}
			}
		}
	}

    /**
     * view must not be null, because setSystemUiVisibility is called on it unconditionally. When
     * makeVisible is true, every flag, including LAYOUT_STABLE, is dropped and 0 is set.
     */
    public static void setSystemUiVisibilityFlags(View view, boolean makeVisible) {
        // flags collects the mask that is finally applied; value collects navigation-related bits
        // merged only when no hardware navigation bar is reported.
        int flags = 0, value = 0;

        // LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION are set only without a honeycomb bar and on
        // levels below 16.
        if (!ApiHelper.HAS_HONEYCOMB_NAVIGATION_BAR && !ApiHelper.api(16)) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (!makeVisible){
                value = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
        }

        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (makeVisible)
            flags = 0;
        else {
            value |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (!ApiHelper.HAS_HONEYCOMB_NAVIGATION_BAR) {
                value |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;

                //for KitKat
                if(ApiHelper.HAS_IMMERSIVE_MODE){
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
            }
            // Trace for hiding on level 19 with neither bar type: value is
            // LOW_PROFILE|HIDE_NAVIGATION and flags becomes LAYOUT_FULLSCREEN|FULLSCREEN|IMMERSIVE
            // plus value; with a hardware bar value is dropped, leaving
            // LAYOUT_FULLSCREEN|FULLSCREEN|IMMERSIVE.
            if (!ApiHelper.HAS_HARDWARE_NAVIGATION_BAR)
                flags |= value;
        }

        view.setSystemUiVisibility(flags);
    }
}
