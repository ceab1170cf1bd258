/*
 * Pairs a stream with optional metadata and an argument bundle so they can travel together as one
 * Parcelable. The fields are written as stream, meta and bundle, and read back in that order with
 * this class's class loader. describeContents takes its value from the stream.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StreamWithMeta<S extends MultimediaStream, M extends Parcelable> implements Parcelable {

    private S stream;
    private M meta;
    private Bundle args;

    protected StreamWithMeta(Parcel in) {
        // The read order must match writeToParcel: stream, then meta, then the bundle.
        stream = in.readParcelable(getClass().getClassLoader());
        meta = in.readParcelable(getClass().getClassLoader());
        args = in.readBundle(getClass().getClassLoader());
    }

    public StreamWithMeta(@NonNull S src, @Nullable M meta, @NonNull Bundle args) {
        this.stream = src;
        this.meta = meta;
        this.args = args;
    }

    @Override
    public int describeContents() {
        // Takes its flags from the stream, so a stream that reports file descriptors makes the
        // wrapper report them too.
        return stream.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(stream, flags);
        // meta may be null. writeParcelable records null, and the read side then gets null back.
        dest.writeParcelable(meta, flags);
        dest.writeBundle(args);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<StreamWithMeta> CREATOR = new Parcelable.Creator<StreamWithMeta>() {
        @Override
        public StreamWithMeta createFromParcel(Parcel in) {
            return new StreamWithMeta(in);
        }

        @Override
        public StreamWithMeta[] newArray(int size) {
            return new StreamWithMeta[size];
        }
    };

    public S getStream() {
        return stream;
    }

    @Nullable
    public M getMeta() {
        return meta;
    }

    public Bundle getArgs() {
        return args;
    }

    public void setArgs(Bundle args) {
        this.args = args;
    }
}
