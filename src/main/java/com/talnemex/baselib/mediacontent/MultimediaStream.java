package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

/**
 * A stream of a media item; parcelled together with its metadata by {@link StreamWithMeta}.
 */
public interface MultimediaStream extends Parcelable {
}
