/*
 * Carries a list through a Parcel as one item: writeToParcel passes the whole list to writeList,
 * and the Parcel constructor reads it back with readArrayList.
 */
package com.talnemex.baselib.parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parcelables that parcels as one item. The elements may be of different classes; each
 * is written with its class name.
 */
public class ParcelableCollection<T extends Parcelable> extends BaseParcelable {

    private final ArrayList<T> mList;

    public ParcelableCollection(List<? extends T> list) {
        // Copies the list, so later changes to the caller's list are not seen here.
        mList = new ArrayList<T>(list);
    }

    /**
     * readArrayList returns a raw ArrayList, hence the unchecked assignment.
     */
    @SuppressWarnings("unchecked")
    public ParcelableCollection(Parcel in) {
        final ClassLoader loader = getClassLoader();
        // When BaseParcelable's getClassLoader gives null, this class's own loader is used to find
        // each element's class.
        mList = in.readArrayList(loader == null ? ParcelableCollection.class.getClassLoader() : loader);
    }

    /**
     * The held list itself, not a copy; changes to it are parcelled.
     */
    public ArrayList<T> getList() {
        return mList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mList);
    }

    public static final Creator<ParcelableCollection> CREATOR = new Creator<ParcelableCollection>() {

        @Override
        public ParcelableCollection[] newArray(int size) {
            return new ParcelableCollection[size];
        }

        @Override
        public ParcelableCollection createFromParcel(Parcel in) {
            return new ParcelableCollection(in);
        }
    };
}
