package com.talnemex.utils;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets typefaces on text views.
 */
public class TypefaceManager {

    /**
     * Sets the typeface of the given family and style (Typeface.NORMAL, BOLD, ...). A null view is
     * ignored.
     */
    public static void updateTextViewTypeface(TextView view, String family, int style) {
        if (view != null) {
            view.setTypeface(Typeface.create(family, style));
        }
    }
}
