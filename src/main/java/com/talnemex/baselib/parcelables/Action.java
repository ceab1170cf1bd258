package com.talnemex.baselib.parcelables;

import android.content.Intent;
import android.os.Parcel;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

/**
 * An action fired when an {@link Event}'s condition is met.
 */
public class Action extends BaseParcelable {

    /**
     * Sends a local broadcast of mFilter with the extra {@link #KEY_VALUE} = mValue.
     */
    public static final int TYPE_LOCAL_BROADCAST = 9;

    public static final String KEY_VALUE = "value";

    public final int mType;
    public final String mFilter;
    public final String mValue;
    /**
     * Carried with the action and parcelled; 0 at the known caller.
     */
    public final int mArg;

    public Action(final int type, final String filter, final String value, final int arg) {
        mType = type;
        mFilter = filter;
        mValue = value;
        mArg = arg;
    }

    /**
     * Order must match writeToParcel: type, filter, value, arg.
     */
    private Action(Parcel in) {
        mType = in.readInt();
        mFilter = in.readString();
        mValue = in.readString();
        mArg = in.readInt();
    }

    /**
     * Runs the action. Returns false for a type this class cannot run or a missing filter.
     */
    public boolean perform() {
        if (mType == TYPE_LOCAL_BROADCAST && mFilter != null) {
            TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(mFilter).putExtra(KEY_VALUE, mValue));
            return true;
        }
        LogTv.d(this, "unsupported action ", this);
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mFilter);
        dest.writeString(mValue);
        dest.writeInt(mArg);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mType;
        result = prime * result + ((mFilter == null) ? 0 : mFilter.hashCode());
        result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
        result = prime * result + mArg;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Action))
            return false;
        final Action o = (Action) obj;
        return mType == o.mType && mArg == o.mArg
                && (mFilter == null ? o.mFilter == null : mFilter.equals(o.mFilter))
                && (mValue == null ? o.mValue == null : mValue.equals(o.mValue));
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }

        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }
    };

    @Override
    public String toString() {
        return "Action [mType=" + mType + ", mFilter=" + mFilter + ", mValue=" + mValue + ", mArg=" + mArg + "]";
    }
}
