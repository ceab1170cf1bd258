/*
 * Immutable gender value held as an int code (0 not specified, 1 male, 2 female) and converted to
 * and from the strings "male", "female" and "not specified". It is parceled as that single int and
 * read from JSON by a Gson deserializer that runs parse on the element's string. Instances compare
 * by code, so values from getMale, getFemale or a parcel should be compared with equals or the
 * is-methods rather than ==.
 */
package com.talnemex.utils;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnemex.baselib.R;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.lang.reflect.Type;

/**
 * Describes the gender
 */
public final class Gender extends BaseParcelable {
    private static final String GENDER_MALE = "male";
    private static final String GENDER_FEMALE = "female";
    private static final String GENDER_NOT_SPECIFIED = "not specified";

    /**
     * The codes also index R.array.preferences_gender_values in getGenderLocalized, so entry 0 of
     * that array is shown for not specified, 1 for male and 2 for female.
     */
    private static final int OTHER = 0;
    private static final int MALE = 1;
    private static final int FEMALE = 2;

    public static final JsonDeserializer<Gender> JSON_DESERIALIZER = new GenderJsonTypeAdapter();

    private final int mGenderCode;

    public static final Parcelable.Creator<Gender> CREATOR = new Parcelable.Creator<Gender>() {
        @Override
        public Gender[] newArray(int size) {
            return new Gender[size];
        }

        @Override
        public Gender createFromParcel(Parcel source) {
            return new Gender(source);
        }
    };

    /**
     * Shared instance that parse and getNotSpecified return for empty or unrecognised input.
     */
    private static final Gender NOT_SPECIFIED = new Gender(OTHER);

    private Gender(int genderCode) {
        mGenderCode = genderCode;
    }

    private Gender(Parcel source) {
        mGenderCode = source.readInt();
    }

    public boolean isMale() {
        return mGenderCode == MALE;
    }

    public boolean isFemale() {
        return mGenderCode == FEMALE;
    }

    public boolean isValid() {
        return mGenderCode != OTHER;
    }

    public boolean isInvalid() {
        return mGenderCode == OTHER;
    }

    public int getCode() {
        return mGenderCode;
    }

    public String getGender() {
        final String gender;
        if (mGenderCode == MALE)
            gender = GENDER_MALE;
        else if (mGenderCode == FEMALE)
            gender = GENDER_FEMALE;
        else
            gender = GENDER_NOT_SPECIFIED;
        return gender;
    }

    public String getGenderLocalized(Resources res) {
        final String[] genders = res.getStringArray(R.array.preferences_gender_values);
        // Throws ArrayIndexOutOfBoundsException when the array has too few entries, e.g. code 2
        // with a two-entry array.
        return genders[mGenderCode];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mGenderCode);
    }

    @Override
    public int hashCode() {
        // Codes 0, 1 and 2 hash to 31, 32 and 33, consistent with equals, which compares only the
        // code.
        return mGenderCode + 31;
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = true;
        if (this == obj)
            return true;
        if (obj == null) {
            res = false;
        } else if (getClass() != obj.getClass()) {
            res = false;
        } else {
            Gender other = (Gender) obj;
            if (mGenderCode != other.mGenderCode)
                res = false;
        }
        return res;
    }

    @Override
    public String toString() {
        return getGender();
    }

    public static final Gender getNotSpecified() {
        return NOT_SPECIFIED;
    }

    public static final Gender getFemale() {
        // A new object on each call: equal to any other female value but not the same reference.
        return new Gender(FEMALE);
    }

    public static final Gender getMale() {
        return new Gender(MALE);
    }

    public static final Gender parse(final String gender) {
        Gender res;
        if (!TextUtils.isEmpty(gender)) {
            // Lowercased and trimmed, so " Female " parses as female; any other text, "not
            // specified" included, maps to NOT_SPECIFIED, so parse(getGender()) equals the
            // original value.
            String s = gender.toLowerCase().trim();
            if (TextUtils.equals(GENDER_FEMALE, s)) {
                res = new Gender(FEMALE);
            } else if (TextUtils.equals(GENDER_MALE, s)) {
                res = new Gender(MALE);
            } else {
                res = NOT_SPECIFIED;
            }
        } else {
            res = NOT_SPECIFIED;
        }
        return res;
    }

    /**
     * Json type adapter for {@link Gender}
     */
    public static class GenderJsonTypeAdapter implements JsonDeserializer<Gender> {
        @Override
        public Gender deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Uses the element's string form, so a JSON "MALE" gives a male value and an unknown
            // string gives not specified.
            return parse(json.getAsString());
        }
    }
}
