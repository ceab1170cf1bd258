package com.talnemex.baselib.mediacontent.simple;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talnemex.baselib.mediacontent.Genre;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of genre interface. The items of this type can be parcelable
 */
public class SimpleGenre extends BaseParcelable implements Genre {

    /**
     * Both fields are null here. Under equals this differs from a genre built with "" values,
     * although the getters return the same "".
     */
    public static final SimpleGenre EMPTY = new SimpleGenre();

    public String id;
    public String name;

    /**
     * Converts strings list to genres list
     *
     * @param genres The list of genres string names
     * @return The list of genres objects
     */
    @NonNull
    public static List<Genre> fromStringList(final List<String> genres) {
        // A null list throws at the loop. Each name becomes a genre with id "".
        final List<Genre> list = new ArrayList<>();
        for (String genre : genres) {
            list.add(new SimpleGenre(genre));
        }
        return list;
    }

    /**
     * Creates simple genre object from name
     *
     * @param name The name of the genre
     */
    public SimpleGenre(String name) {
        // The id is "" rather than null, so SimpleGenre(name) equals SimpleGenre("", name), but
        // not SimpleGenre(null, name).
        id = "";
        this.name = name;
    }

    /**
     * Creates simple genre object from name and id
     *
     * @param id       The id of the genre
     * @param name The name of the genre
     */
    public SimpleGenre(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Uses the same two fields as equals, with null hashing to 0, so equal genres hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a SimpleGenre.
        if (getClass() != obj.getClass())
            return false;
        final SimpleGenre o = (SimpleGenre) obj;
        if (id == null) {
            if (o.id != null)
                return false;
        } else if (!id.equals(o.id))
            return false;
        if (name == null) {
            return o.name == null;
        }
        return name.equals(o.name);
    }

    @NonNull
    @Override
    public String getId() {
        return id == null ? "" : id;
    }

    @NonNull
    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    @Nullable
    @Override
    public ImageMap getImages() {
        // No images are held; this always returns null.
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Itemized parcelable initializer
     *
     * @param source Parcel item will be read from
     */
    protected SimpleGenre(Parcel source) {
        // Must mirror writeToParcel order: id, then name.
        id = source.readString();
        name = source.readString();
    }

    /**
     * Empty parcelable constructor for early initialization
     */
    private SimpleGenre() {

    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    /**
     * Parcelable creator
     */
    public static final Creator<SimpleGenre> CREATOR = new Creator<SimpleGenre>() {
        @Override
        public SimpleGenre createFromParcel(final Parcel source) {
            return new SimpleGenre(source);
        }

        @Override
        public SimpleGenre[] newArray(final int size) {
            return new SimpleGenre[size];
        }
    };
}
