/*
 * Collects statistics sent by the native player as Parcels. push dispatches on the event code:
 * playback-statistic parcels become strings in a queue that accepts new entries only while it
 * holds fewer than 32, and QOS parcels overwrite a single shared QOSStatistic. pull drains every
 * queued string at once, and getQOS returns the same object that later pushes keep overwriting.
 * Stream entries have their http URL Base64-encoded before they are queued.
 */
package com.velsarix;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

public class MediaPlayerNativeStatistic {

    /**
     * Inner class with one instance per collector; its fields are plain ints and strings filled in
     * by parcelToQOS.
     */
    public class QOSStatistic {
        
        public int mBufferLengthMsec;
        public int mBufferLengthBytes;
        public int mBufferLengthChunks;
        public int mBufferLengthPercents;
        
        public int mNetworkBandwidth;
        public int mStreamBandwidth;

        public int mResolutionWidth;
        public int mResolutionHeight;

        public int mNetTotalTimeMs;
        public int mNetStartTransferTimeMs;
        public int mNetNameLookupTimeMs;
        public int mNetConnectTimeMs;
        public int mNetDownloadBytes;
        public int mNetStatusCode;
        public int mNetworkState;
        public int mRequestType;
        public int mDRMType;
        public int mFPS;

        public int mBufferingTimeSec;
            
        public String mNetLocalIP;
        public String mNetPrimaryIP;
    }

    private static final String TAG = "MediaPlayerNativeStatistic";
        
    /**
     * Checked before a parcel is read, so values that are later filtered out never count toward
     * the limit.
     */
    private static final int STATISTIC_MAX_VALUES = 32;
        
    /**
     * Only these ids are queued; every other id is dropped.
     */
    private static final int STATISTIC_PLAYBACK_ID  = 1;    
    private static final int STATISTIC_STREAM_ID    = 3;    
    private static final int STATISTIC_PLAYBACK_ERROR_ID = 2;

    private static final boolean ENABLE_LOGGING = false;    
    
    /**
     * The queue itself is unbounded; the STATISTIC_MAX_VALUES limit is enforced only in push(int,
     * Parcel).
     */
    private LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<String>();
    
    private QOSStatistic mQOS = new QOSStatistic();
    
    /**
     * Rewinds the parcel and reads an int id followed by a string. The parcel is recycled on every
     * path, including unknown events, so the caller must not use it afterwards.
     */
    public void push(int event, Parcel parcel) {
        
        if (event == MediaPlayerNativeCommon.MEDIA_INFO_PLAYBACK_STATISTIC) {
            
            // Once 32 values are queued, further statistics are discarded until pull drains the
            // queue.
            if (mQueue.size() < STATISTIC_MAX_VALUES) {  
                parcel.setDataPosition(0);
                
                final int id = parcel.readInt();
                final String value = parcel.readString(); 
                push(id, value);
            }
        } else if (event == MediaPlayerNativeCommon.MEDIA_INFO_QOS) {
            parcelToQOS(parcel);
        }
        
        parcel.recycle();        
    }
    
    /**
     * Returns null rather than an empty array when nothing is queued.
     */
    public String[] pull() {
        
        String[] result = null;
        
        if (!mQueue.isEmpty()) {                
            final ArrayList<String> values = new ArrayList<String>();
            // drainTo moves everything queued so far; values added concurrently afterwards wait
            // for the next pull.
            mQueue.drainTo(values);
            result = values.toArray(new String[0]);
        }  
        
        return result;
    }    
    
    public QOSStatistic getQOS() {
        return mQOS;
    }

    @SuppressLint("NewApi") 
    private void push(int id, String value) {
        // Null or empty values are dropped.
        if (!TextUtils.isEmpty(value)) { 
            
            if (id == STATISTIC_STREAM_ID) {                        
               
                final int urlStart = value.indexOf("http://");
                final int urlEnd = value.indexOf(";", urlStart);
                
                // A URL starting at index 0, or a value with no ';' after it, is queued unchanged.
                if (urlStart > 0 && urlEnd > 0) {
                    final String url = value.substring(urlStart, urlEnd);
                    
                    String url64 = "";
                    if (!TextUtils.isEmpty(url)) { 
                        url64 = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
                    }
                    // the URL is matched literally, not as a regular expression
                    value = value.replaceFirst(Pattern.quote(url), url64);
                   
                }
            } else if (id != STATISTIC_PLAYBACK_ID && id != STATISTIC_PLAYBACK_ERROR_ID) {
                return;
            }
            
            mQueue.add(value);
        }                            
    }
    
    /**
     * The read order must match the writer: chunks come before bytes, and the two IP strings come
     * before the final buffering-time int.
     */
    private void parcelToQOS(Parcel parcel) {
        
        parcel.setDataPosition(0);
        
        mQOS.mBufferLengthMsec = parcel.readInt();
        mQOS.mBufferLengthChunks = parcel.readInt();
        mQOS.mBufferLengthBytes = parcel.readInt();
        mQOS.mBufferLengthPercents = parcel.readInt();
         
        mQOS.mNetworkBandwidth = parcel.readInt();
        mQOS.mStreamBandwidth = parcel.readInt();

        mQOS.mResolutionWidth = parcel.readInt();
        mQOS.mResolutionHeight = parcel.readInt();

        mQOS.mNetTotalTimeMs = parcel.readInt();
        mQOS.mNetStartTransferTimeMs = parcel.readInt();
        mQOS.mNetNameLookupTimeMs = parcel.readInt();
        mQOS.mNetConnectTimeMs = parcel.readInt();
        mQOS.mNetDownloadBytes = parcel.readInt();
        mQOS.mNetStatusCode = parcel.readInt();
        mQOS.mNetworkState = parcel.readInt();
        mQOS.mRequestType = parcel.readInt();
        mQOS.mDRMType = parcel.readInt();
        mQOS.mFPS = parcel.readInt();
      
        mQOS.mNetLocalIP = parcel.readString();
        mQOS.mNetPrimaryIP = parcel.readString();

        mQOS.mBufferingTimeSec = parcel.readInt();
   }
}
