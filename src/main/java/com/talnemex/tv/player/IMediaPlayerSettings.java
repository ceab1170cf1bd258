package com.talnemex.tv.player;

/**
 * Player settings that only some players support. This base supports none of them: subclasses with
 * an audio postprocessing stage override both methods.
 */
public abstract class IMediaPlayerSettings {

    /**
     * State of the audio postprocessing stage.
     */
    public static class Info {
        public boolean mEnablePostprocess;
        public boolean mHasOutput;
        public boolean mHasPostprocess;
        public String mName;
    }

    /**
     * Toggles audio postprocessing. onChange runs once the player reports the change; a player
     * without postprocessing never changes, so it never runs.
     */
    public void changeAudioPostprocess(Runnable onChange) {
        // no postprocessing stage in this player
    }

    /**
     * @return postprocessing state, or null when the player has no postprocessing stage
     */
    public Info getAudioPostprocessInfo() {
        return null;
    }
}
