/*
 * A parcelable genre; its id and name are non-null, its images may be null.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface Genre extends Parcelable {

    @NonNull
    String getId();

    @NonNull
    String getName();

    @Nullable
    ImageMap getImages();
}
