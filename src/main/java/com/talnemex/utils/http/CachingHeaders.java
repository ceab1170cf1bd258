/*
 * Keeps a concurrent map from url to a pair of cache validator strings, loaded once in the
 * constructor from a file in the pages cache directory and written back by save. The file holds an
 * int signature followed by a parcelled map, and a wrong signature or any read error leaves the
 * map empty. getData reads the map and setTag changes it and marks the store modified. save writes
 * nothing until setTag has been called at least once. The shared instance comes from the
 * application object through get.
 */
package com.talnemex.utils.http;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps eTag and Last-Modified response headers per url and stores them in a file.
 */
public class CachingHeaders {
    /**
     * Written first into the file and checked on load; a file whose first int differs is ignored
     * and the map starts empty.
     */
    private static final int FILE_SIGN = 637736021;
    private static final String FILE_NAME = "eTags";
    private final ConcurrentHashMap<String, CachingHeaderData> mTags;
    /**
     * Set by every setTag call, removals included, and never cleared here, so once set each later
     * save rewrites the whole file.
     */
    private boolean mIsModified;

    public CachingHeaders() {
        // Entries are collected in a local map and only then assigned to the final field, so a
        // failed read is cleared before the field is set.
        final ConcurrentHashMap<String, CachingHeaderData> tags = new ConcurrentHashMap<>();
        final File file = new File(ApplicationBase.getInstance().getPagesCacheDir(), FILE_NAME);
        final Parcel parcel = ParcelUtil.unpack(file, 0x10000);
        try {
            if (parcel.readInt() == FILE_SIGN) {
                @SuppressWarnings({"rawtypes", "unchecked"})
                final HashMap<String, CachingHeaderData> storedTags = parcel.readHashMap(CachingHeaderData.class.getClassLoader());
                if (storedTags != null) {
                    tags.putAll(storedTags);
                }
            }
        } catch (Throwable e) {
            LogTv.e(this, e);
            // Ensures no entries survive a read failure.
            tags.clear();
        } finally {
            // Recycled on every path, the failure path included.
            parcel.recycle();
        }
        mTags = tags;
    }

    public static CachingHeaders get() {
        return ApplicationBase.getInstance().getCachingHeaders();
    }

    public void save() {
        if (mIsModified) {
            final Parcel parcel = Parcel.obtain();
            parcel.writeInt(FILE_SIGN);
            // Each value is written through CachingHeaderData.writeToParcel, which is why the
            // constructor passes that class's loader to readHashMap.
            parcel.writeMap(mTags);
            final File file = new File(
                    ApplicationBase.getInstance().getPagesCacheDir(), FILE_NAME);
            // Creates the cache directory when it is missing so pack has a place to write.
            file.getParentFile().mkdirs();
            ParcelUtil.pack(parcel, file);
            parcel.recycle();
        }
    }

    public CachingHeaderData getData(String url) {
        return mTags.get(url);
    }

    public void setTag(String url, CachingHeaderData data) {
        // A null entry, or one with both strings empty, removes the url instead of storing it, so
        // setTag never stores an entry without a validator.
        if (data == null || (TextUtils.isEmpty(data.etag) && TextUtils.isEmpty(data.lastModified))) {
            mTags.remove(url);
        } else {
            mTags.put(url, data);
        }
        mIsModified = true;
    }

    /**
     * Parcelled as two strings, etag then lastModified; the private constructor must read them
     * back in that same order.
     */
    public static class CachingHeaderData implements Parcelable {

        public String etag;
        public String lastModified;

        public CachingHeaderData(String etag, String lastModified) {
            this.etag = etag;
            this.lastModified = lastModified;
        }

        private CachingHeaderData(Parcel in) {
            etag = in.readString();
            lastModified = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(etag);
            dest.writeString(lastModified);
        }

        public static final Parcelable.Creator<CachingHeaderData> CREATOR = new Parcelable.Creator<CachingHeaderData>() {
            @Override
            public CachingHeaderData createFromParcel(Parcel in) {
                return new CachingHeaderData(in);
            }

            @Override
            public CachingHeaderData[] newArray(int size) {
                return new CachingHeaderData[size];
            }
        };
    }
}
