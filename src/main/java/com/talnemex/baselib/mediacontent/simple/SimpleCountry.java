package com.talnemex.baselib.mediacontent.simple;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.talnemex.baselib.mediacontent.Country;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of country interface. The items of this type can be parcelable.
 */
public class SimpleCountry extends BaseParcelable implements Country {

    /**
     * All fields are null here. The getters turn them into "".
     */
    public static final SimpleCountry EMPTY = new SimpleCountry();

    public String name;
    public String id;
    public String alpha2;

    /**
     * Converts strings list to countries list
     *
     * @param countries The list of countries string names
     * @return The list of countries objects
     */
    @NonNull
    public static List<Country> fromStringList(final List<String> countries) {
        // A null list throws at the loop. A null entry still yields a country, whose getName
        // returns "".
        final List<Country> list = new ArrayList<>();
        for (String country : countries) {
            list.add(new SimpleCountry(country));
        }
        return list;
    }

    /**
     * Creates simple country object from name
     *
     * @param name The name of the country
     */
    public SimpleCountry(String name) {
        // The id and alpha2 default to "", not null.
        this(name, "", "");
    }

    /**
     * Creates simple country object from name and id
     *
     * @param name The name of the country
     * @param id   The id of the country
     */
    public SimpleCountry(String name, String id) {
        this(name, id, "");
    }

    /**
     * Creates simple country object from name, id and iso2
     *
     * @param name   The name of the country
     * @param id     The id of the country
     * @param alpha2 The alpha2 of the country
     */
    public SimpleCountry(String name, String id, String alpha2) {
        this.name = name;
        this.id = id;
        this.alpha2 = alpha2;
    }

    @NonNull
    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    @NonNull
    @Override
    public String getId() {
        return id == null ? "" : id;
    }

    @NonNull
    @Override
    public String getAlpha2() {
        return alpha2 == null ? "" : alpha2;
    }

    @Override
    public String toString() {
        // Returns the name, or "" when it is null, so the object can be shown directly as text.
        return getName();
    }

    /**
     * Itemized parcelable initializer
     *
     * @param source Parcel item will be read from
     */
    protected SimpleCountry(Parcel source) {
        // Must mirror writeToParcel order: name, id, alpha2.
        name = source.readString();
        id = source.readString();
        alpha2 = source.readString();
    }

    /**
     * Empty parcelable constructor for early initialization
     */
    private SimpleCountry() {

    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(alpha2);
    }

    /**
     * Parcelable creator
     */
    public static final Creator<SimpleCountry> CREATOR = new Creator<SimpleCountry>() {
        @Override
        public SimpleCountry createFromParcel(final Parcel source) {
            return new SimpleCountry(source);
        }

        @Override
        public SimpleCountry[] newArray(final int size) {
            return new SimpleCountry[size];
        }
    };
}
