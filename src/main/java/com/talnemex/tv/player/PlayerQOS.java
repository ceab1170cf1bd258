/*
 * Mutable record of the player's quality-of-service metrics, held in public fields: buffer,
 * bandwidth, resolution, network timings, status, DRM and frame rate. set copies every field from
 * another instance, get reads a subset by ID, and append and toString format them as one line.
 * addListener creates the listener list on first use; the class itself only stores the listeners,
 * and getListeners hands the list out.
 */
package com.talnemex.tv.player;

import java.util.ArrayList;

/** Media player Quality Of Service */
public class PlayerQOS {
    /**
     * Keys for get; EMPTY has no case there, so it returns 0.
     */
    public enum ID {
        EMPTY,
        STREAM_BANDWIDTH,
        NET_BANDWIDTH,
        NET_TOTAL_TIME,
        NET_START_TRANSFER_TIME,
        NET_NAME_LOOKUP_TIME,
        NET_CONNECT_TIME,
        BUFFER_MILI_SECONDS,
        BUFFER_PERCENTS,
        DRM_TYPE
    }

    /**
     * append labels this value and the network timings below in ms.
     */
    public int mBufferLengthMsec;
    public int mBufferLengthChunks;
    public int mBufferLengthBytes;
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

    /**
     * Stays null until the first addListener call.
     */
    ArrayList<IMediaPlayerQOSListener> mListeners = null;

    public void set(PlayerQOS qos) {
        mBufferLengthMsec = qos.mBufferLengthMsec;
        mBufferLengthChunks = qos.mBufferLengthChunks;
        mBufferLengthBytes = qos.mBufferLengthBytes;
        mBufferLengthPercents = qos.mBufferLengthPercents;

        mNetworkBandwidth = qos.mNetworkBandwidth;
        mStreamBandwidth =  qos.mStreamBandwidth;

        mResolutionWidth = qos.mResolutionWidth;
        mResolutionHeight = qos.mResolutionHeight;

        mNetTotalTimeMs = qos.mNetTotalTimeMs;
        mNetStartTransferTimeMs = qos.mNetStartTransferTimeMs;
        mNetNameLookupTimeMs = qos.mNetNameLookupTimeMs;
        mNetConnectTimeMs = qos.mNetConnectTimeMs;
        mNetDownloadBytes = qos.mNetDownloadBytes;
        mNetStatusCode = qos.mNetStatusCode;
        mNetworkState = qos.mNetworkState;
        mRequestType = qos.mRequestType;
        mDRMType = qos.mDRMType;

        mFPS = qos.mFPS;
        mNetLocalIP = qos.mNetLocalIP;
        mNetPrimaryIP = qos.mNetPrimaryIP;

        mBufferingTimeSec = qos.mBufferingTimeSec;

        // Shares the source's list reference rather than copying it; afterwards, adding a listener
        // to one instance adds it to both. A source whose list is null leaves this instance with
        // none.
        mListeners = qos.mListeners;
    }

    /**
     * Returns the live list, or null if no listener was ever added; callers must check for null.
     */
    public final ArrayList<IMediaPlayerQOSListener> getListeners() {
        return mListeners;
    }

    public void addListener(IMediaPlayerQOSListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        mListeners.add(listener);
    }

    /**
     * Resolution, frame rate, chunk and byte counts, status code and IPs have no ID and can be
     * read only through their fields; any ID without a case returns 0.
     */
    public int get(ID id) {
        switch (id) {
            case NET_BANDWIDTH:                 return mNetworkBandwidth;
            case STREAM_BANDWIDTH:              return mStreamBandwidth;
            case NET_TOTAL_TIME:                return mNetTotalTimeMs;
            case NET_START_TRANSFER_TIME:       return mNetStartTransferTimeMs;
            case NET_NAME_LOOKUP_TIME:          return mNetNameLookupTimeMs;
            case NET_CONNECT_TIME:              return mNetConnectTimeMs;
            case BUFFER_MILI_SECONDS:           return mBufferLengthMsec;
            case BUFFER_PERCENTS:               return mBufferLengthPercents;
            case DRM_TYPE:                      return mDRMType;
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb);
        return sb.toString();
    }

    public interface IMediaPlayerQOSListener {
        void onNotify(final PlayerQOS qos);
    }

    /**
     * Writes the request type in parentheses. It adds the status code only when it is not 200 and
     * the network state only when it is nonzero, so status 404 gives "(1) netCode: 404, net: ...".
     * The trailing newline keeps successive appends on separate lines.
     */
    public void append(StringBuilder sb){
        sb.append("(").append(mRequestType).append(")");
        if (mNetStatusCode != 200)
            sb.append(" netCode: ").append(mNetStatusCode);
        if (mNetworkState != 0)
            sb.append(", netState: ").append(mNetworkState);
        sb.append(", net: ").append(mNetworkBandwidth);
        sb.append(", stream: ").append(mStreamBandwidth);
        sb.append(", [l: ").append(mNetNameLookupTimeMs);
        sb.append(", c: ").append(mNetConnectTimeMs);
        sb.append(", s: ").append(mNetStartTransferTimeMs);
        sb.append(", t:").append(mNetTotalTimeMs).append(" (ms)]");
        sb.append(", r:").append(mResolutionWidth).append("x").append(mResolutionHeight);
        sb.append(", drm: ").append(mDRMType);
        sb.append(", fps: ").append(mFPS);
        sb.append(", buffer: ").append(mBufferLengthMsec).append("(ms)");
        sb.append(", ip: ").append(mNetLocalIP).append("->").append(mNetPrimaryIP);
        sb.append("\n");
    }
}
