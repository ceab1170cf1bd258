package com.talnemex.baselib.mediacontent.simple;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.Person;
import com.talnemex.baselib.parcelables.BaseParcelable;

/**
 * Simple implementation of person interface. The items of this type can be parcelable
 */
public class SimplePerson extends BaseParcelable implements Person {

    /**
     * Both fields are null here. The getters return "".
     */
    public static final SimplePerson EMPTY = new SimplePerson();

    public String fullname;
    public String id;

    /**
     * Creates simple person object from full name
     *
     * @param fullname The full name person
     */
    public SimplePerson(String fullname) {
        // The id defaults to "", not null.
        this(fullname, "");
    }

    /**
     * Creates simple person object from full name and id
     *
     * @param fullname The full name person
     * @param id       The id of the person
     */
    public SimplePerson(String fullname, String id) {
        this.fullname = fullname;
        this.id = id;
    }

    @NonNull
    @Override
    public String getId() {
        return id == null ? "" : id;
    }

    @NonNull
    @Override
    public String getFullName() {
        return fullname == null ? "" : fullname;
    }

    @Override
    public ImageMap getImages() {
        // No images are held; this always returns null.
        return null;
    }

    /**
     * Itemized parcelable initializer
     *
     * @param source Parcel item will be read from
     */
    protected SimplePerson(Parcel source) {
        // The parcel holds id before fullname, the reverse of field order. This must stay in step
        // with writeToParcel.
        id = source.readString();
        fullname = source.readString();
    }

    /**
     * Empty parcelable constructor for early initialization
     */
    private SimplePerson() {

    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(fullname);
    }

    /**
     * Parcelable creator
     */
    public static final Creator<SimplePerson> CREATOR = new Creator<SimplePerson>() {
        @Override
        public SimplePerson createFromParcel(final Parcel source) {
            return new SimplePerson(source);
        }

        @Override
        public SimplePerson[] newArray(final int size) {
            return new SimplePerson[size];
        }
    };
}
