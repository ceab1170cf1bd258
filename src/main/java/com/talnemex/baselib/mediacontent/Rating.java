package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

/**
 * The rating of a media item, such as a channel.
 */
public interface Rating extends Parcelable {
}
