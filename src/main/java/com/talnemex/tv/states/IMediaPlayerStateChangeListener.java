package com.talnemex.tv.states;

/**
 * Told of every player state change. The states are the MediaPlayerStateMachineAdapter.STATE_*
 * codes.
 */
public interface IMediaPlayerStateChangeListener {

	void onMediaPlayerStateChanged(int oldState, int newState);
}
