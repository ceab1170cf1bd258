/*
 * Describes one media track (type, bitrate, dimensions, size, id, name, language) and can be
 * written to and read from a Parcel. The public constructor sets display names for video tracks: a
 * 0x0 video track gets the auto label when its bitrate is 0 and the audio label otherwise, and a
 * sized video track without a name gets its height plus "p". isAudio and isAuto use the same 0x0
 * rule, whatever the track type. equals and hashCode compare every field except the language.
 */
package com.talnemex.tv.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.BaseParcelable;

public class PlayerTrackInfo extends BaseParcelable implements Parcelable {
	
	/**
	 * Type codes stored in mTrackType and compared by isVideoTrack, isAudioTrack, isTimedTextTrack
	 * and hasTrackType.
	 */
	public final static int MEDIA_TRACK_TYPE_UNKNOWN = 0;
	public final static int MEDIA_TRACK_TYPE_VIDEO = 1;
	public final static int MEDIA_TRACK_TYPE_AUDIO = 2;
	public final static int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
	
	final int mTrackType;
	final boolean mPlayback;
	final int mBitrate;
	final int mWidth;
	final int mHeight;
	final long mSize;
	final int mId;
	/**
	 * Not final because the public constructor may replace the given name.
	 */
	String mName;
	final String mLanguage;
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other corrupts every field after it. It does not repeat the naming step, because the
	 * name was already resolved before writing.
	 */
	private PlayerTrackInfo(Parcel in) {
		mTrackType = in.readInt();
		mPlayback = in.readByte() != 0;
		mBitrate = in.readInt();
		mName = in.readString();
		mLanguage = in.readString();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mSize = in.readLong();
		mId = in.readInt();
	}

	public PlayerTrackInfo(int trackType, boolean playback, int bitrate,
			String name, String language, int width, int height, long size,
			int id) {
		mTrackType = trackType;
		mPlayback = playback;
		mBitrate = bitrate;
		mName = name;
		mLanguage = language;
		mWidth = width;
		mHeight = height;
		mSize = size;
		mId = id;
		// Examples: a 0x0 video track at bitrate 0 gets the auto label, and one at 96000 gets the
		// audio label, replacing any given name. A 1280x720 track with an empty name becomes
		// "720p", and a given name is kept.
		if(isVideoTrack()){
			if(mWidth == 0 && mHeight == 0){
				ApplicationBase applicationBase = ApplicationBase.getInstance();
				mName = mBitrate == 0 ? applicationBase.getString(R.string.auto) : applicationBase.getString(R.string.audio);
			}else{
				if(TextUtils.isEmpty(mName)){
					mName = mHeight + "p";
				}
			}
		}
	}

	public boolean isPlayback() {
		return mPlayback;
	}
	
	public int getBitrate(){
		return mBitrate;
	}
	
	public int getWidth(){
		return mWidth;
	}
	
	public int getHeight(){
		return mHeight;
	}	

	public String getName() {
		return mName;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public int getSize() {
		// Converts bytes to whole MiB by truncation, so 5242880 gives 5 and anything under 1 MiB
		// gives 0.
		return (int) (mSize / (1024 * 1024));
	}

	public int getId() {
		return mId;
	}

	/**
	 * Does not check the track type; callers that need a video track test isVideoTrack as well.
	 */
	public boolean isAudio(){		
		return mWidth == 0 && mHeight == 0 && mBitrate != 0; 
	}
	
	public boolean isAuto(){		
		return mWidth == 0 && mHeight == 0 && mBitrate == 0; 
	}
	
	public boolean isAudioTrack(){		
		return mTrackType == MEDIA_TRACK_TYPE_AUDIO; 
	}
	
	public boolean isVideoTrack(){		
		return mTrackType == MEDIA_TRACK_TYPE_VIDEO; 
	}
	
	public boolean isTimedTextTrack(){		
		return mTrackType == MEDIA_TRACK_TYPE_TIMEDTEXT; 
	}
	
	public boolean hasTrackType(int trackType){		
		return mTrackType == trackType; 
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTrackType);
		// Stores the boolean as a byte of 1 or 0, and the Parcel constructor reads any nonzero
		// byte as true.
		dest.writeByte((byte) (mPlayback ? 1 : 0));
		dest.writeInt(mBitrate);
		dest.writeString(mName);
		dest.writeString(mLanguage);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeLong(mSize);
		dest.writeInt(mId);
	}

	public static final Parcelable.Creator<PlayerTrackInfo> CREATOR = new Parcelable.Creator<PlayerTrackInfo>() {
		public PlayerTrackInfo createFromParcel(Parcel in) {
			return new PlayerTrackInfo(in);
		}

		public PlayerTrackInfo[] newArray(int size) {
			return new PlayerTrackInfo[size];
		}
	};

	@Override
	public String toString() {
		return "PlayerTrackInfo [mTrackType=" + mTrackType + ", mPlayback="
				+ mPlayback + ", mBitrate=" + mBitrate + ", mName=" + mName
				+ ", mWidth=" + mWidth + ", mHeight=" + mHeight + ", mSize="
				+ mSize + ", mId=" + mId + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + (mPlayback ? 1231 : 1237);
		result = prime * result + mWidth;
		result = prime * result + mHeight;
		// The cast keeps only the low 32 bits of the size; equal sizes still hash equally, which
		// is all hashCode needs.
		result = prime * result + (int)mSize;
		result = prime * result + mTrackType;
		result = prime * result + mBitrate;
		result = prime * result + mId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlayerTrackInfo other = (PlayerTrackInfo) obj;
		// The names are compared with null treated as equal to null; the language is not compared,
		// so tracks differing only in language are equal.
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mPlayback != other.mPlayback)
			return false;
		if (mBitrate != other.mBitrate)
			return false;
		if (mWidth != other.mWidth)
			return false;
		if (mHeight != other.mHeight)
			return false;
		if (mSize != other.mSize)
			return false;
		if (mTrackType != other.mTrackType)
			return false;
		if (mId != other.mId)
			return false;
		return true;
	}
}
