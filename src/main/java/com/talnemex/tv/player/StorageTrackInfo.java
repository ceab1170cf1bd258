package com.talnemex.tv.player;

/**
 * A stream saved by TalneMexMediaStorageService: content id, duration in ms and expiration date
 * (TalneMexMediaPlayer.EXPIRATION_DATE_UKNOWN or EXPIRATION_DATE_NONE when there is no date).
 */
public class StorageTrackInfo {
	public final String mId;
	public final int mDuration;
	public final long mExpirationDate;

	public StorageTrackInfo(String id, int duration, long expirationDate) {
		mId = id;
		mDuration = duration;
		mExpirationDate = expirationDate;
	}
}
