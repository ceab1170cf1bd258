/*
 * A parcelable multimedia event with title, subtitle, start and end dates, description and channel
 * id; isCurrent tests it against a UTC time given as a long.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

import java.util.Date;

public interface Event extends Parcelable, MultiMedia {

    String ID_UNAVAILABLE = "id_unavailable";

    String getTitle();

    String getSubtitle();

    Date getStartDate();

    Date getEndDate();

    String getDescription();

    String getChannelId();

    boolean isCurrent(long utc);
}
