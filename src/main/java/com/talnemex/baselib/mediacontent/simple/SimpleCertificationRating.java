package com.talnemex.baselib.mediacontent.simple;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.Collections;
import java.util.List;

/**
 * Simple implementation of certification rating interface. The items of this type can be parcelable
 */
public class SimpleCertificationRating extends BaseParcelable implements CertificationRating {

    /**
     * Built by the private constructor, so every field is null and inappropriate is false. The
     * getters still return "" for the null fields.
     */
    public static final SimpleCertificationRating EMPTY = new SimpleCertificationRating();

    public String id;
    public String system;
    public String tag;
    public boolean inappropriate;

    /**
     * Creates simple certification rating for RARS system from tag
     *
     * @param tag String value of certification rating
     * @return The list of certifications containing one simple certification
     */
    public static List<SimpleCertificationRating> fromTag(final String tag) {
        // A null or empty tag gives an empty list, never a list holding a blank rating.
        return TextUtils.isEmpty(tag)
               ? Collections.<SimpleCertificationRating>emptyList()
               : Collections.singletonList(new SimpleCertificationRating(tag));
    }

    /**
     * Creates simple certification rating for RARS system from tag
     *
     * @param tag String value of certification rating
     */
    public SimpleCertificationRating(String tag) {
        this.tag = tag;
        this.system = "RARS";
        this.id = "";
        // Only the exact string "18+" marks the rating inappropriate. Case, spaces or other age
        // tags all give false.
        inappropriate = "18+".equals(tag);
    }

    @NonNull
    @Override
    public String getId() {
        // Fields are public and may be null, including on EMPTY. Every getter maps null to "" to
        // keep the @NonNull contract.
        return id == null ? "" : id;
    }

    @NonNull
    @Override
    public String getSystem() {
        return system == null ? "" : system;
    }

    @NonNull
    @Override
    public String getTag() {
        return tag == null ? "" : tag;
    }

    @Override
    public boolean isInappropriate() {
        return inappropriate;
    }

    /**
     * Itemized parcelable initializer
     *
     * @param source Parcel item will be read from
     */
    protected SimpleCertificationRating(Parcel source) {
        // Read order must match writeToParcel exactly: id, system, tag, then the flag byte.
        id = source.readString();
        system = source.readString();
        tag = source.readString();
        // Any nonzero byte reads as true. writeToParcel writes only 1 or 0.
        inappropriate = source.readByte() != 0;
    }

    /**
     * Empty parcelable constructor for early initialization
     */
    private SimpleCertificationRating() {

    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(system);
        dest.writeString(tag);
        dest.writeByte((byte) (inappropriate ? 1 : 0));
    }

    /**
     * Parcelable creator
     */
    public static final Creator<SimpleCertificationRating> CREATOR = new Creator<SimpleCertificationRating>() {
        @Override
        public SimpleCertificationRating createFromParcel(final Parcel source) {
            return new SimpleCertificationRating(source);
        }

        @Override
        public SimpleCertificationRating[] newArray(final int size) {
            return new SimpleCertificationRating[size];
        }
    };
}
