/*
 * Holds an event made of an integer condition type, a condition string and an optional Action, and
 * carries them across a Parcel. writeToParcel and the private parcel constructor must keep the
 * same field order: type, condition, then the action with its int header. equals and hashCode use
 * the same three fields.
 */
package com.talnemex.baselib.parcelables;

import android.os.Parcel;

public class Event extends BaseParcelable {

    public static final int TYPE = 8;

    public static final int TYPE_URL_PATTERN = 0;
    public static final int TYPE_LIFECYCLE = 1;
    public static final int TYPE_CONTENT_PATTERN = 2;
    public static final int TYPE_NONE = -1;

    public final int mConditionType;
    public final String mCondition;
    /**
     * May be null; writeParcelableItem writes FLAG_NULL in its place, and readParcelableItem turns
     * that header back into null.
     */
    private final Action mAction;

    public Event(final int conditionType, final String condition, final Action action) {
        super();
        mConditionType = conditionType;
        mCondition = condition;
        mAction = action;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Swapping any step shifts every later read
     * and corrupts the result.
     */
    private Event(Parcel in) {
        mConditionType = in.readInt();
        mCondition = in.readString();
        mAction = readParcelableItem(in, Action.CREATOR);
    }

    public Action getAction() {
        return mAction;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mConditionType);
        dest.writeString(mCondition);
        // Writes the action's describeContents value as a header before its data, or FLAG_NULL
        // alone when there is no action.
        writeParcelableItem(mAction, flags, dest);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAction == null) ? 0 : mAction.hashCode());
        result = prime * result + ((mCondition == null) ? 0 : mCondition.hashCode());
        result = prime * result + mConditionType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof rather than a class check, so a subclass with equal fields compares
        // equal to a plain Event.
        if (!(obj instanceof Event))
            return false;
        final Event o = (Event) obj;
        if (mAction == null) {
            if (o.mAction != null)
                return false;
        } else if (!mAction.equals(o.mAction))
            return false;
        if (mCondition == null) {
            if (o.mCondition != null)
                return false;
        } else if (!mCondition.equals(o.mCondition))
            return false;
        return mConditionType == o.mConditionType;
    }

    @Override
    public int describeContents() {
        // writeParcelableItem writes this value (8) as the header int when an Event is itself
        // written through it.
        return TYPE;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }

        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }
    };

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Event [mConditionType=");
        builder.append(mConditionType);
        builder.append(", mCondition=");
        builder.append(mCondition);
        builder.append(", mAction=");
        builder.append(mAction);
        builder.append("]");
        return builder.toString();
    }
}
