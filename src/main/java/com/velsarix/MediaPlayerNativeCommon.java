/*
 * Holds the player-wide constants (error codes, player types, DRM types, info event codes)
 * together with a static host interface and a static audio hook that every instance shares. Each
 * instance also keeps a one-shot notify message and its own statistic collector. getPlayerName and
 * the static isOMX, isVLC and isAND checks all read the player type from the shared interface, so
 * setInterface on any instance changes their answers everywhere. copyRaw separately copies a
 * bundled raw resource into the app's private "files" directory.
 */
package com.velsarix;

import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.os.Parcel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaPlayerNativeCommon {

    public static final int MEDIA_ERROR_DRM_CONTENT_NOT_ALLOWED = -2003;
    public static final int MEDIA_ERROR_DRM_DEVICE_NOT_SECURED = -2002;
    public static final int MEDIA_ERROR_DRM_DEVICE_PROVISIONING = -2001;
    public static final int MEDIA_ERROR_CODEC_FAILED = 201;
    /**
     * Decoder error codes; MediaPlayerNativeException.failure recovers these from audio codes by
     * subtracting MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET.
     */
    public static final int MEDIA_PLAYER_NATIVE_DECODER_GENERAL = -1;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION = -2;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT = -3;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR = -4;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_QUEUE_ERROR = -6;
    public static final int MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET = -1000;
    /**
     * Values returned by IMediaPlayerNativeExternal.getPlayerType; getPlayerName and the is*
     * checks compare against them.
     */
    public static final int MEDIA_PLAYER_NATIVE_TYPE_SYSTEM = 0;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_OMX = 1;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC = 2;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO = 3;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_V_STAGEFRIGHT = 4;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_ANDROID = 5;
    
    public static final String UNDEFINED_LANGUAGE = "und";
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_UNKNOWN = 0;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_CENC = 1;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_WV = 2;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_PR = 3;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_VMX = 4;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_MA = 5;
    
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_PROVISION = 1;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_CERTIFICATE = 2;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_CONTENT_NOT_ALLOWED = 3;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_SECURITY = 4;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_SECURITY_ROOT = 5;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_SYSTEM_TIME = 6;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_IO = 7;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_OFFLINE_IO = 8;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_NETWORK_IO = 9;
    public static final int MEDIA_PLAYER_NATIVE_DRM_UNSUPPORTED = 10;
    
    public static final int MEDIA_INFO_BANDWIDTH_PLAYBACK            = -1101;
    public static final int MEDIA_INFO_PLAYBACK_STATISTIC            = -1104;
    public static final int MEDIA_INFO_QOS                           = -1103;
    public static final int MEDIA_INFO_BUFFER_LENGTH                 = -1107;
    public static final int MEDIA_INFO_STORAGE_PROGRESS              = -1200;
    public static final int MEDIA_INFO_DEVICE_DECODER_CREATED        = -1201;
    public static final int MEDIA_INFO_DEVICE_DECODER_SUCCESS        = -1300;
    public static final int MEDIA_INFO_DEVICE_DECODER_LAGGING        = -1301;
    public static final int MEDIA_INFO_NEED_RESTART                  = -1400;

    /**
     * 1024 * 1024 * 512 = 536,870,912 bytes, which still fits in an int (maximum 2,147,483,647).
     */
    public static final int MEDIA_PLAYER_CACHE_SIZE = 1024 * 1024 * 512;

    public static final String MEDIA_PLAYER_NATIVE_FILES = "files";
      
    /**
     * Static, so one interface serves every instance and the static checks; starting with the
     * empty implementation lets getPlayerType be called before any setInterface call.
     */
    private static IMediaPlayerNativeExternal mInterface = new MediaPlayerInterfaceEmpty();
    /**
     * Stays null until setAudio is called, so getAudio can return null.
     */
    private static IMediaPlayerNativeAudio mAudioPostprocess = null;
    
    /**
     * Set from a message by setNotifyMsg and handed out once by getNotifyMsg, which clears it.
     */
    private String mNotifyMsg = null;    
    private MediaPlayerNativeStatistic mStatistic = new MediaPlayerNativeStatistic();
    
    /**
     * No-op defaults: the type is V_MEDIA_CODEC_AUDIO, so isVLC is true until a real interface is
     * set; storages is empty, the display size is a zero Point, every flag is false and both
     * callbacks do nothing.
     */
    static class MediaPlayerInterfaceEmpty implements IMediaPlayerNativeExternal {

        public int getPlayerType() {
            return MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO;
        }

        public Object[] storages() {
            return new Object[0];
        }

        public Point displaySize() {
            return new Point();
        }

        public boolean isLogEnable() {
            return false;
        }

        public boolean isAdaptiveIgnore() {
            return false;
        }

        public void OnLog(int level, String tag, String line) {
        }

        public boolean isPreview() {
            return false;
        }

        public void OnStatistic(MediaPlayerNativeStatistic.QOSStatistic qos) {
        }

    };

    /**
     * Static setter, so the hook applies to all instances.
     */
    static public void setAudio(IMediaPlayerNativeAudio audio) {
        mAudioPostprocess = audio;
    }

    /**
     * Only a Parcel in msg.obj changes the message, and one string is read from its current
     * position; any other obj leaves the old message in place. Any Throwable, including the
     * NullPointerException from a null msg, is swallowed. The method is synchronized with
     * getNotifyMsg so that a take-and-clear cannot interleave with a set.
     */
    public synchronized void setNotifyMsg(Message msg) {
        try {
            if (msg.obj != null && msg.obj instanceof Parcel) {
                setNotifyMsg(((Parcel) msg.obj).readString());
            }
         } catch (Throwable t) {;}
    }
    
    /**
     * Returns a copy and clears the field, so a second call returns null until a new message is
     * set.
     */
    public synchronized String getNotifyMsg() {
        String msg = null;
        
        if (mNotifyMsg != null) {
            msg = new String(mNotifyMsg);
            mNotifyMsg = null;            
        }
        
        return msg;
    }
    
    public MediaPlayerNativeStatistic getStatistic() {
        return mStatistic;
    }
    
    /**
     * Writes the static field, so the new interface replaces the old one for every instance, not
     * just this one.
     */
    public void setInterface(IMediaPlayerNativeExternal i) {
        mInterface = i;
    }
    
    public final IMediaPlayerNativeExternal getInterface() {
        return mInterface;
    }
    
    public final IMediaPlayerNativeAudio getAudio() {
        return mAudioPostprocess;
    }
        
    /**
     * Copies raw resource R.raw.ca to ca.pem in the private directory whenever the existing file's
     * length differs from the stream's available() count. All IOExceptions are swallowed, and a
     * null context does nothing.
     */
    public void copyRaw(Context c) {
        if (c == null) {
            return;
        }
        
        InputStream in = null;
        OutputStream out = null;
        
        try {
            final int id = R.raw.ca;
            final String name = "ca.pem"; 
            in = c.getResources().openRawResource(id);
            if (in != null) {
                final File path = makePrivateDir(c);                               
                final String file = path + File.separator + name;                
                File f = new File(file);
                // A missing file has length 0, so on the first run any non-empty resource is
                // copied; an existing file of equal length is kept without comparing its contents.
                if (f.length() != in.available()) {
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    copy(in, out);
                } 
            }
        } catch (IOException e) {
            ;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed and flushed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    
    /**
     * Any type outside the six known constants yields an empty string.
     */
    public final String getPlayerName() {
        final int n = mInterface.getPlayerType();
        
             if (n == MEDIA_PLAYER_NATIVE_TYPE_SYSTEM              ) return "system";
        else if (n == MEDIA_PLAYER_NATIVE_TYPE_OMX                 ) return "omx";
        else if (n == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC       ) return "media_codec";
        else if (n == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO ) return "media_codec_with_audio";
        else if (n == MEDIA_PLAYER_NATIVE_TYPE_V_STAGEFRIGHT       ) return "stagefright";
        else if (n == MEDIA_PLAYER_NATIVE_TYPE_ANDROID             ) return "android";
        else                                                         return "";
    } 
    
    static public boolean isOMX() {
        return mInterface.getPlayerType() == MEDIA_PLAYER_NATIVE_TYPE_OMX;
    }
    
    /**
     * Three types count as VLC: V_MEDIA_CODEC (2), V_MEDIA_CODEC_AUDIO (3) and V_STAGEFRIGHT (4).
     */
    static public boolean isVLC() {
        final int n = mInterface.getPlayerType();
        return (n == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC) || (n == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO) || (n == MEDIA_PLAYER_NATIVE_TYPE_V_STAGEFRIGHT);
    }
    
    static public boolean isAND() {
        return mInterface.getPlayerType() == MEDIA_PLAYER_NATIVE_TYPE_ANDROID;
    }
    
    private void setNotifyMsg(String msg) {
        mNotifyMsg = msg;
    }
           
    /**
     * Copies in 1024-byte chunks until read returns -1. Any exception stops the loop silently, so
     * the output may hold only part of the data.
     */
    private void copy(InputStream in, OutputStream out) {
        if (in != null & out != null) {
            final byte[] buffer = new byte[1024];
            int n; 
            
            try {
                while ((n = in.read(buffer)) > -1) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                ;
            }
        } 
    }
    
    /**
     * getDir normally creates the directory itself; mkdirs runs only if it is still absent, and
     * its result is ignored.
     */
    private File makePrivateDir(Context c) {            
        final File path = c.getDir(MEDIA_PLAYER_NATIVE_FILES, Context.MODE_PRIVATE);
        if (!path.exists()) {
            path.mkdirs();
        }
        
        return path;
    }
}
