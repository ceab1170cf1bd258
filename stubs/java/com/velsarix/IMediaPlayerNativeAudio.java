/*
 * Stand-in for the native player engine's audio postprocessor interface (the engine is a device
 * library that is not rebuilt here). Only the members the project calls.
 */
package com.velsarix;

/**
 * Audio postprocessor shared by all players through MediaPlayerNativeCommon.setAudio.
 */
public interface IMediaPlayerNativeAudio {

    interface OnAudioListener {
        void onAudioInfo(Info info);
        void onAudioProcessingChanged();
    }

    class Info {
        public boolean mEnableProcessing;
        public boolean mHasOutput;
        public String mName;
    }

    void setListener(OnAudioListener listener);

    /**
     * Toggles processing; the listener hears onAudioProcessingChanged when it is done.
     */
    void changeAudioPostprocess();

    /**
     * Asks for the current state; the reply comes through onAudioInfo.
     */
    void getAudioPostprocess();

    boolean hasProcessing();
}
