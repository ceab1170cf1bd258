/*
 * Wraps one trimmed address string as a parcelable value. Equality and hash both go by that
 * string, and validity is checked each time isValid is called. The parcel carries only the string,
 * so a copy read back compares equal to the one written.
 */
package com.talnemex.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Patterns;

import com.talnemex.baselib.parcelables.BaseParcelable;

/**
 * Describes an e-mail address. toString and getAsString both return the address.
 */
public final class Email extends BaseParcelable {

    private static final Email INVALID = new Email("");

    private final String mEmail;

    public static final Parcelable.Creator<Email> CREATOR = new Parcelable.Creator<Email>() {
        @Override
        public Email[] newArray(int size) {
            return new Email[size];
        }

        @Override
        public Email createFromParcel(Parcel source) {
            // Goes through the constructor, so the text read back is trimmed again and a null read
            // becomes empty.
            return new Email(source.readString());
        }
    };

    /**
     * A null address is kept as empty, which is invalid.
     */
    public Email(String email) {
        mEmail = email == null ? "" : email.trim();
    }

    public static Email getInvalidEmail() {
        return INVALID;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mEmail) && Patterns.EMAIL_ADDRESS.matcher(mEmail).matches();
    }

    public String getAsString() {
        return mEmail;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
    }

    @Override
    public int hashCode() {
        return mEmail.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof Email && mEmail.equals(((Email) obj).mEmail));
    }

    @Override
    public String toString() {
        return mEmail;
    }
}
