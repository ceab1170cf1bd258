/*
 * A parcelable country whose name, id and two-letter code are all non-null.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;
import android.support.annotation.NonNull;

public interface Country extends Parcelable {

    @NonNull
    String getName();

    @NonNull
    String getId();

    /**
     * The two-letter country code.
     */
    @NonNull
    String getAlpha2();
}
