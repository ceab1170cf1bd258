package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

/**
 * The images of an item, such as a genre or a person.
 */
public interface ImageMap extends Parcelable {
}
