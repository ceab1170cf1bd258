package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A language named by its two-letter ISO code.
 */
public interface Language extends Parcelable {

    String getName();

    @NonNull
    String getIso2();
}
