/*
 * Builds Throwable objects that act as typed signals: success markers, report, QOS and speed-test
 * markers, codec failures, DRM errors and player-death events. Most concrete classes are private,
 * so callers can tell them apart only through the public bases (CodecSuccess, CodecError and its
 * subclasses) or through their messages. CodecSuccess and CodecError take their message prefix
 * from the player type current at construction, read through MediaPlayerNativeCommon's shared
 * interface. failure maps a decoder code and a prior-success flag to a specific class.
 */
package com.velsarix;

public class MediaPlayerNativeException {
    
    /**
     * Chooses the subclass by the current player type; all three results are CodecSuccess
     * instances, so one instanceof check covers them.
     */
    static public Throwable success() {
        if (MediaPlayerNativeCommon.isOMX()) {
            return new CodecSuccessOMX();
        } else if (MediaPlayerNativeCommon.isVLC()) {
            return new CodecSuccessVLC();
        } else {
            return new CodecSuccess();
        }
    }
    
    /**
     * CodecSuccessAudio extends CodecSuccess, so its message still names the player type rather
     * than audio.
     */
    static public Throwable successAudio() {
        return new CodecSuccessAudio();
    }
    
    /**
     * CodecSuccessDRM extends Exception directly, so it is not a CodecSuccess.
     */
    static public Throwable successSecureDecoder() {
        return new CodecSuccessDRM();
    }
    
    static public Throwable switchToAndroidPlayer() {
        return new SwitchToAndroidPlayer();
    }
    
    /**
     * Report, QOS and SpeedTest are message-less markers told apart only by class.
     */
    static public Throwable report() {
        return new Report();
    }
    
    static public Throwable qos() {
        return new QOS();
    }
    
    static public Throwable speedtest() {
        return new SpeedTest();
    }
    
    static public Throwable failure(int decoderError, boolean decoderSuccess) {
       
        Exception e;
        
        // Audio codes lie at or below -1000: the offset plus a decoder code, for example -1003 for a
        // timeout.
        if (decoderError <= MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET) {
            //
            //  audio only error codes
            //
            if (decoderSuccess) {
                // After a successful decode, the raw audio code (for example -1003) is kept in the
                // message instead of being mapped to a class.
                e = new CodecAudioErrorVLC(decoderError);
            } else {
                 // Subtracting the offset recovers the decoder code: -1004 - (-1000) = -4 gives
                 // the config error. -1006 (queue) or -1500 (-500) match no case and become
                 // general errors.
                 switch (decoderError - MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET) 
                 {
                     case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION     : e = new CodecAudioException(); break;
                     case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT       : e = new CodecAudioTimeoutError(); break;
                     case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR  : e = new CodecAudioConfigError(); break;
                     default: e = new CodecAudioGeneralError();
                 }
            }
        } else {
            //
            //  video common codes 
            //
            if (decoderSuccess) {
                // The queue error gets its own class only when the decoder had succeeded;
                // otherwise -6 falls to the general case below.
                if (decoderError == MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_QUEUE_ERROR) {
                    return new CodecQueueError();
                }
                
                // For the system or android player types neither branch returns, so control falls
                // through to the generic switch even after success.
                if (MediaPlayerNativeCommon.isOMX()) {
                    return new CodecErrorOMX(decoderError);
                } else if (MediaPlayerNativeCommon.isVLC()) {
                    return new CodecErrorVLC(decoderError);
                } 
            } 
            
            // Any code without a case, such as 201 or -1, becomes CodecGeneralError.
            switch (decoderError) 
            {
                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION     : e = new CodecException(); break;
                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT       : e = new CodecTimeoutError(); break;
                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR  : e = new CodecConfigError(); break;
                default: e = new CodecGeneralError();
            }    
        }

        return e;
    }
    
    static public Throwable drm(int extra) {
        return drm(extra, false);
    }
    
    /**
     * The high 16 bits (arithmetic shift) and the low 16 bits are formatted as " (hi.low)":
     * 0x00030005 gives " (3.5)", and -1 gives " (-1.65535)".
     */
    static public Throwable drm(int extra, boolean widevine) {
        
        final int code_hi = extra >> 16;
        final int code_low = extra & 0xFFFF;
        
        final String msg = " (" + String.valueOf(code_hi) + "." + String.valueOf(code_low) + ")";
        
        if (widevine) {
            return new WidevineDrmError(msg);
        }
        
        return new DrmError(msg);
    }

    
    /**
     * A media-server death takes precedence over the isVlc choice.
     */
    static public Throwable playerDied(boolean isVlc, boolean mediaServerDied) {
        if (mediaServerDied) {
            return new MediaServerDied();
        }
        
        return isVlc ? new VLCDied() : new OMXDied();
    }
    
    /**
     * The prefix is chosen when the object is built, so a later setInterface does not change an
     * existing message.
     */
    public static class CodecSuccess extends Exception {
           
        public CodecSuccess() {
            super(MediaPlayerNativeCommon.isVLC() ? "[VLC] codec success" : (MediaPlayerNativeCommon.isOMX() ? "[OMX] codec success" : "[Unknown] codec success"));
        }
    }
    
    private static class SpeedTest extends Exception {

    }
    
    private static class QOS extends Exception {

    }
    
    private static class Report extends Exception {
        
    }
    
    private static class CodecSuccessOMX extends CodecSuccess {  

    }
    
    private static class CodecSuccessVLC extends CodecSuccess {  

    }
    
    private static class CodecSuccessDRM extends Exception {  

    }
    
    private static class SwitchToAndroidPlayer extends Exception {  

    }
    
    private static class CodecSuccessAudio extends CodecSuccess {  

    }   
    
    /**
     * The message is the prefix plus the code: "[VLC] codec error: -3" under VLC types, or "
     * codec error: -3" (a single-space prefix) when neither VLC nor OMX is active.
     */
    public static class CodecError extends Exception {
        
        public CodecError(int code) {
            super((MediaPlayerNativeCommon.isVLC() ? "[VLC]" : (MediaPlayerNativeCommon.isOMX() ? "[OMX]" : " ")) + " codec error: " + code);
        }
        
    }

    //////////////////////////////////////////////////
    // DRM
    
    private static class DrmError extends Exception {
        /**
         * The message is the " (hi.low)" suffix built by drm.
         */
        DrmError(String msg) {
            super(msg);
        }
    }
    
    private static class WidevineDrmError extends Exception {
        WidevineDrmError(String msg) {
            super(msg);
        }
    }
    
    //////////////////////////////////////////////////
    // Internal errors
    
    private static class VLCDied extends Exception {

    }
    
    private static class OMXDied extends Exception {

    }
    
    private static class MediaServerDied extends Exception {

    }
    
    //////////////////////////////////////////////////
    // VIDEO + AUDIO(ALL)
    
    public static class CodecGeneralError extends CodecError {
        public CodecGeneralError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL);
        }
    }
    
    public static class CodecException extends CodecError {
        public CodecException() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION);
        }
    }
    
    public static class CodecTimeoutError extends CodecError {
        public CodecTimeoutError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT);
        }
    }
    
    public static class CodecConfigError extends CodecError {
        public CodecConfigError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR);
        }
    }
    
    //////////////////////////////////////////////////
    // OMX
    
    public static class CodecErrorOMX extends CodecError {
        /**
         * Carries the decoder code as given, with no mapping.
         */
        public CodecErrorOMX(int  code) {
            super(code);
        }
    }
    
    
    //////////////////////////////////////////////////
    // MEDIA_CODEC
    
    public static class CodecQueueError extends CodecError {
        public CodecQueueError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_QUEUE_ERROR);
        }
    }

    
    //////////////////////////////////////////////////
    // VLC
    
    public static class CodecErrorVLC extends CodecError {
        /**
         * Carries the decoder code as given; the prefix still comes from the current player type.
         */
        public CodecErrorVLC(int  code) {
            super(code);
        }
    }
    
    //////////////////////////////////////////////////
    // AUDIO
    
     public static class CodecAudioErrorVLC extends CodecError {
        /**
         * Holds the full offset audio code, such as -1003, as produced by failure.
         */
        public CodecAudioErrorVLC(int  code) {
            super(code);
        }
    }
    
    public static class CodecAudioGeneralError extends CodecError {
        /**
         * The audio classes pass the same codes as their video counterparts, so their messages are
         * identical; only the class tells audio from video.
         */
        public CodecAudioGeneralError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL);
        }
    }
    
    public static class CodecAudioException extends CodecError {
        public CodecAudioException() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION);
        }
    }
    
    public static class CodecAudioTimeoutError extends CodecError {
        public CodecAudioTimeoutError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT);
        }
    }
    
    public static class CodecAudioConfigError extends CodecError {
        public CodecAudioConfigError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR);
        }
    }
}
