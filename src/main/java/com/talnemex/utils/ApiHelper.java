/*
 * Computes platform feature flags once, when the class is initialised, either by reflective lookup
 * of a method or field or by comparing Build.VERSION.SDK_INT with a fixed level. The lookup
 * helpers turn a missing member into false instead of throwing, so each flag is a plain constant
 * afterwards. Reflection uses getDeclaredMethod and getDeclaredField, which see only members
 * declared by that exact class, not inherited ones.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.app.ApplicationBase;

/**
 * Runtime checks for platform API availability.
 */
public class ApiHelper {

    /**
     * Static initialisers run in declaration order on first use of ApiHelper, so every reflective
     * lookup below happens then, once.
     */
    public static final boolean HAS_SET_SYSTEM_UI_VISIBILITY                = hasMethod(View.class, "getSystemUiVisibility");
    public static final boolean HAS_GET_ACTION_MASKED                       = hasMethod(MotionEvent.class, "getActionMasked");
    public static final boolean HAS_SET_BACKGROUND                           = hasMethod(View.class, "setBackground", Drawable.class);
    public static final boolean HAS_LAYOUT_TRANSITIONS                       = hasMethod(ViewGroup.class, "getLayoutTransition");
    /**
     * Uses the class-name overload because the class may be absent on older platforms; a missing
     * class yields false.
     */
    public static final boolean HAS_DISABLE_TRANSITION_TYPE                = hasMethod("android.animation.LayoutTransition", "disableTransitionType", new Class[]{int.class}) ;
    public static final boolean HAS_SET_FITS_SYSTEM_WINDOW                  = hasMethod(View.class, "setFitsSystemWindows", boolean.class);
    public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE       = hasField(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE");
    public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_HIDE_NAVIGATION     = hasField(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION");
    public static final boolean HAS_GET_SIZE                                = hasMethod(Display.class, "getSize", Point.class);
    public static final boolean HAS_GET_REAL_SIZE                           = hasMethod(Display.class, "getRealSize", Point.class);
    public static final boolean HAS_INVALIDATE_OPTIONS_MENU                 = hasMethod(Activity.class, "invalidateOptionsMenu");
    public static final boolean HAS_GET_CALLBACK                            = hasMethod(Drawable.class, "getCallback");
    /**
     * These flags compare the running API level directly, e.g. 16 or higher for clip-path support.
     */
    public static final boolean IS_CANVAS_CLIP_PATH_SUPPORTED               = Build.VERSION.SDK_INT >= 16;
    public static final boolean HAS_BUNDLE_GET_STRING						= hasMethod(Bundle.class, "getString", String.class, String.class);
    public static final boolean HAS_HARDWARE_ACCELERATION                   = Build.VERSION.SDK_INT >= 11;
    public static final boolean HAS_GET_DEFAULT_USER_AGENT                  = Build.VERSION.SDK_INT >= 17;
    public static final boolean HAS_ACTIVITY_LIFECYCLE_CALLBACKS            = Build.VERSION.SDK_INT >= 14;
    public static final boolean HAS_GET_ACTION_BAR_FOR_ACTIVITY             = Build.VERSION.SDK_INT >= 11;
    public static final boolean HAS_SCREEN_ORIENTATION_SENSOR_LANDSCAPE     = Build.VERSION.SDK_INT >= 9;
    public static final boolean HAS_SEARCH_VIEW                             = Build.VERSION.SDK_INT >= 11;
    public static final boolean HAS_PREFERENCE_FRAGMENT                     = Build.VERSION.SDK_INT >= 11;
    public static final boolean HAS_NATIVE_FRAGMENT_MANAGER                 = Build.VERSION.SDK_INT >= 11;
    public static final boolean HAS_SEARCHABLE_INFO                         = Build.VERSION.SDK_INT >= 8;
    public static final boolean HAS_SWITCH_PREFERENCE                       = Build.VERSION.SDK_INT >= 14;
    public static final boolean HLS_SUPPORTED                               = Build.VERSION.SDK_INT >= 11;
    public static final boolean HAS_CAST_MANAGER                            = Build.VERSION.SDK_INT >= 10;
    public static final boolean HAS_NOTIFICATION_ACTIONS                    = Build.VERSION.SDK_INT >= 16;
    public static final boolean HAS_IMMERSIVE_MODE                          = Build.VERSION.SDK_INT >= 19;
    /**
     * The application instance is read once at class initialisation, so these two values depend on
     * it being available when ApiHelper is first touched.
     */
    public static final boolean HAS_HARDWARE_NAVIGATION_BAR                 = Util.hasHardwareNavigationBar(ApplicationBase.getInstance());
    public static final boolean HAS_HONEYCOMB_NAVIGATION_BAR                = Util.hasHoneycombBar(ApplicationBase.getInstance());

    /**
     * True when the device API level is at least apiCode; api(16) is true on level 19 and false on
     * level 15.
     */
    public static final boolean api(int apiCode) {
        return Build.VERSION.SDK_INT >= apiCode;
    }
	
	public static boolean hasField(
			Class<?> clazz, 
			String fieldName) {
		boolean hasField = false;

		try {
			// Only fields declared by clazz itself are found; a public field inherited from a
			// superclass reports false.
			clazz.getDeclaredField(fieldName);
			hasField = true;
		} catch (NoSuchFieldException e) {};

		return hasField;
	}

	/**
	 * Catches any Throwable, so a missing class, a linkage error or a security failure all yield
	 * false.
	 */
	public static boolean hasMethod(
			String className, 
			String methodName, 
			Class<?>... types) {

		boolean hasMethod = false;

		try {
			final Class<?> clazz = Class.forName(className);

			clazz.getDeclaredMethod(methodName, types);
			hasMethod = true;
			
		} catch (Throwable e) {}

		return hasMethod;
	}

	public static boolean hasMethod(
			Class<?> clazz, 
			String methodName,
			Class<?>... types) {

		boolean hasMethod = false;

		try {
			// Only NoSuchMethodException is caught here, unlike the class-name overload; a method
			// declared only in a superclass also reports false.
			clazz.getDeclaredMethod(methodName, types);
			hasMethod = true;
		} catch (NoSuchMethodException e) {};

		return hasMethod;
	}
}
