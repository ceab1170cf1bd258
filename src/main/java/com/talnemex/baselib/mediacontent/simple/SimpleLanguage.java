package com.talnemex.baselib.mediacontent.simple;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.talnemex.baselib.mediacontent.Language;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Simple implementation of language interface. The items of this type can be parcelable
 */
public class SimpleLanguage extends BaseParcelable implements Language {

    /**
     * The iso2 field is null here, so getIso2 and getName return "".
     */
    public static final SimpleLanguage EMPTY = new SimpleLanguage();

    /**
     * These are plain shared ArrayLists. Changing one changes it for every caller.
     */
    public static final List<Language> RU = new ArrayList<>();
    public static final List<Language> RU_EN = new ArrayList<>();

    static {
        RU.add(new SimpleLanguage("ru"));

        RU_EN.add(new SimpleLanguage("ru"));
        RU_EN.add(new SimpleLanguage("en"));
    }

    public String iso2;

    /**
     * Creates simple language object from iso2 definition
     *
     * @param iso2 The iso2 name of the language
     */
    public SimpleLanguage(String iso2) {
        this.iso2 = iso2;
    }

    @Override
    public String getName() {
        // The name is localised to the device's current default locale. For example, "ru" gives
        // "Russian" under an English default. A null iso2 gives "".
        return new Locale(getIso2()).getDisplayLanguage(Locale.getDefault());
    }

    @NonNull
    @Override
    public String getIso2() {
        return iso2 == null ? "" : iso2;
    }

    /**
     * Itemized parcelable initializer
     *
     * @param source Parcel item will be read from
     */
    protected SimpleLanguage(Parcel source) {
        // Single string; must match writeToParcel.
        iso2 = source.readString();
    }

    /**
     * Empty parcelable constructor for early initialization
     */
    private SimpleLanguage() {

    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(iso2);
    }

    /**
     * Parcelable creator
     */
    public static final Creator<SimpleLanguage> CREATOR = new Creator<SimpleLanguage>() {
        @Override
        public SimpleLanguage createFromParcel(final Parcel source) {
            return new SimpleLanguage(source);
        }

        @Override
        public SimpleLanguage[] newArray(final int size) {
            return new SimpleLanguage[size];
        }
    };
}
