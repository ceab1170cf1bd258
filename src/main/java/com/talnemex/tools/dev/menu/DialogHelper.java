/*
 * Builds dialog content styled with the alertDialogTheme of the caller's context.
 * inflateDialogView wraps the context in that theme before inflating the layout, and
 * createThemedDialogBuilder puts such a view into an AlertDialog.Builder.
 */
package com.talnemex.tools.dev.menu;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

public class DialogHelper {
    public static AlertDialog.Builder createThemedDialogBuilder(Context context, @LayoutRes int layoutResource) {
        return new AlertDialog.Builder(context).setView(inflateDialogView(context, layoutResource));
    }

    public static Context createThemedDialogContext(Context context) {
        final TypedValue outValue = new TypedValue();
        // If the theme defines no alertDialogTheme, the original context is returned unchanged.
        if (context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, outValue, true)) {
            return new ContextThemeWrapper(context, outValue.resourceId);
        }
        return context;
    }

    public static View inflateDialogView(Context context, @LayoutRes int layoutResource) {
        final Context themedDialogContext = createThemedDialogContext(context);
        return LayoutInflater.from(themedDialogContext).inflate(layoutResource, null);
    }
}
