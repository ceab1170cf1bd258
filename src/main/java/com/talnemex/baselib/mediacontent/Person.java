/*
 * A parcelable person whose id and full name are non-null.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;
import android.support.annotation.NonNull;

public interface Person extends Parcelable {

    @NonNull
    String getId();

    @NonNull
    String getFullName();

    ImageMap getImages();
}
