package com.talnemex.baselib.parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The base item class to implement Parcelable interface item
 */
@Deprecated
public abstract class BaseItem extends BaseParcelable {

    /**
     * Estimates size at two bytes per char, with null counting as 0. For example, "abc" gives 6.
     */
    protected int getStringSize(String s) {
        return s == null ? 0 : s.length() * 2;
    }

    /**
     * Sums the lengths of non-null strings, then doubles the total. A null or empty array gives 0.
     * For example, ("ab", null, "c") gives 6.
     */
    protected int getStringsSize(String... strings) {
        int res = 0;
        if (strings != null && strings.length != 0) {
            for (String str : strings) {
                if (str != null) {
                    res += str.length();
                }
            }
            res *= 2;
        }
        return res;
    }

    protected static Parcelable readParcelableItem(Parcel in) {
        // The leading int is a type tag, written as describeContents() by writeParcelableItem.
        // Only 105 maps to a creator; any other tag yields null.
        final int type = in.readInt();
        Parcelable item;
        switch (type) {
            case AdTracking.TYPE:
                item = AdTracking.CREATOR.createFromParcel(in);
                break;
            default:
                item = null;
        }
        return item;
    }

    protected static void readParcelableList(Parcel source, List<Parcelable> result) {
        // The count comes first. Items are appended to result, which is not cleared.
        final int n = source.readInt();
        for (int i = 0; i < n; i++) {
            result.add(readParcelableItem(source));
        }
    }

    protected static void writeParcelableList(Parcel dest, List<Parcelable> items, int flags) {
        // Each item gets a tag header from writeParcelableItem. A null item, or one whose tag
        // readParcelableItem does not map to a creator, writes FLAG_NULL and reads back as null.
        dest.writeInt(items.size());
        for (Parcelable pb : items) {
            writeParcelableItem(pb != null && pb.describeContents() == AdTracking.TYPE ? pb : null, flags, dest);
        }
    }
}
