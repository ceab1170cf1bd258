package com.talnemex.baselib.parcelables;

import android.os.Parcel;

/**
 * Ad tracking item of a parcelled item list. It carries no fields; its parcel tag is {@link #TYPE}.
 */
public class AdTracking extends BaseItem {

    /**
     * Returned by describeContents, so writeParcelableItem writes 105, the tag BaseItem reads back.
     */
    public static final int TYPE = 105;

    @Override
    public int describeContents() {
        return TYPE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No fields to write.
    }

    public static final Creator<AdTracking> CREATOR = new Creator<AdTracking>() {

        @Override
        public AdTracking[] newArray(int size) {
            return new AdTracking[size];
        }

        @Override
        public AdTracking createFromParcel(Parcel in) {
            return new AdTracking();
        }
    };
}
