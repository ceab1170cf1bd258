/*
 * Wraps a device class of phone, tablet or TV as an int that indexes the TYPES names and travels
 * through a Parcel as a single int. calculate delegates to a static, replaceable
 * DeviceTypeCalculator, by default DefaultTypeCalculator. That calculator decides from the device
 * name, the screen size bucket and the user agent. parse maps a type name back to an instance, and
 * equals and hashCode compare only the int.
 */
package com.talnemex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.parcelables.BaseParcelable;

public class DeviceType extends BaseParcelable {
    public static final int PHONE = 0;
    public static final int TABLET = 1;
    public static final int TV = 2;

    private static final String PREF_KEY_USER_AGENT = "user_agent_key";

    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_TABLET = "tablet";
    public static final String TYPE_TV = "tv";

    private static final String[] TYPES = new String[] {
            TYPE_PHONE, TYPE_TABLET, TYPE_TV
    };
    private static DeviceTypeCalculator sDeviceTypeCalculator = new DefaultTypeCalculator();

    private final int mDeviceType;

    /**
     * Any int is accepted, but getType and toString index TYPES, so only 0 to 2 (PHONE, TABLET,
     * TV) work there.
     */
    public DeviceType(final int type) {
        mDeviceType = type;
    }

    private DeviceType(final Parcel source) {
        mDeviceType = source.readInt();
    }

    public String getType() {
        return TYPES[mDeviceType];
    }

    public boolean isPhone() {
        return mDeviceType == PHONE;
    }

    public boolean isTablet() {
        return mDeviceType == TABLET;
    }

    /**
     * Replacing the calculator affects every later calculate call in the process.
     */
    public static void setTypeCalculator(final DeviceTypeCalculator calculator) {
        sDeviceTypeCalculator = calculator;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mDeviceType);
    }

    public static final Parcelable.Creator<DeviceType> CREATOR = new Parcelable.Creator<DeviceType>() {

        @Override
        public DeviceType[] newArray(final int size) {
            return new DeviceType[size];
        }

        @Override
        public DeviceType createFromParcel(final Parcel source) {
            return new DeviceType(source);
        }
    };

    @Override
    public String toString() {
        return TYPES[mDeviceType];
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is 31 plus the type, e.g. 32 for TABLET.
        result = prime * result + mDeviceType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class must match exactly, so a subclass instance never equals a plain DeviceType.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceType other = (DeviceType) obj;
        if (mDeviceType != other.mDeviceType) {
            return false;
        }
        return true;
    }

    public static final DeviceType parse(final String type) {
        final int l = TYPES.length;
        for (int i = 0; i < l; ++i) {
            // TextUtils.equals tolerates null, so a null or unknown name falls through to PHONE.
            if (TextUtils.equals(TYPES[i], type)) {
                return new DeviceType(i);
            }
        }
        return new DeviceType(PHONE);
    }

    public static final DeviceType calculate(final Context ctx) {
        return sDeviceTypeCalculator.calculate(ctx);
    }

    public static interface DeviceTypeCalculator {
        DeviceType calculate(Context ctx);
    }

    private final static class DefaultTypeCalculator implements DeviceTypeCalculator {

        @Override
        public DeviceType calculate(final Context context) {
            final Resources res = context.getResources();
            // One specific Build.DEVICE value is always reported as a tablet, before the screen is
            // examined.
            if (TextUtils.equals(Build.DEVICE, "GT-P1000")) {
                return new DeviceType(TABLET);
            }
            // android device screen size
            // values in android.content.res.Configuration
            final int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                return new DeviceType(TABLET);
            }
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                final String tmpStr = UserAgent.getInstance(context).getAsString();
                // A large screen counts as a phone only when the user agent contains "Mobile "
                // with the trailing space; a null or empty agent gives TABLET.
                return !TextUtils.isEmpty(tmpStr) && tmpStr.contains("Mobile ") ? new DeviceType(PHONE) : new DeviceType(TABLET);
            }
            // Small, normal and undefined size buckets all end here as PHONE.
            return new DeviceType(PHONE);
        }
    }
}
