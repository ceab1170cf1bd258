package com.talnemex.tv.states;

import com.talnemex.tv.player.IMediaPlayer;

/**
 * Tracks the player state along the Android MediaPlayer state diagram and tells the listener about
 * every change. Start, pause and stop change the state only from the states the diagram allows them
 * in; the other events set their state directly.
 */
public class MediaPlayerStateMachineAdapter extends AbstractMediaPlayerEventsListener {

	public static final int STATE_UNKNOWN = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_INITIALIZED = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_PREPARED = 3;
	public static final int STATE_STARTED = 4;
	public static final int STATE_STOPPED = 5;
	public static final int STATE_PAUSED = 6;
	public static final int STATE_PLAYBACK_COMPLETED = 7;
	public static final int STATE_END = 8;
	public static final int STATE_ERROR = 9;

	private final IMediaPlayerStateChangeListener mListener;
	private int mState = STATE_UNKNOWN;

	public MediaPlayerStateMachineAdapter(IMediaPlayerStateChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onAttachMediaPlayer(IMediaPlayer player) {
		setState(STATE_IDLE);
	}

	@Override
	public void onReset() {
		setState(STATE_IDLE);
	}

	@Override
	public void onSetDataSource(String path, int seekTo) {
		setState(STATE_INITIALIZED);
	}

	@Override
	public void onPrepareAsync() {
		setState(STATE_PREPARING);
	}

	@Override
	public void onPrepareSync() {
		setState(STATE_PREPARING);
	}

	@Override
	public void onPrepared() {
		setState(STATE_PREPARED);
	}

	@Override
	public void onStart() {
		setStateFrom(STATE_STARTED, STATE_PREPARED, STATE_STARTED, STATE_PAUSED, STATE_PLAYBACK_COMPLETED);
	}

	@Override
	public void onPause() {
		setStateFrom(STATE_PAUSED, STATE_STARTED, STATE_PAUSED);
	}

	@Override
	public void onStop() {
		setStateFrom(STATE_STOPPED, STATE_PREPARED, STATE_STARTED, STATE_PAUSED, STATE_PLAYBACK_COMPLETED, STATE_STOPPED);
	}

	@Override
	public void onCompletion() {
		setState(STATE_PLAYBACK_COMPLETED);
	}

	@Override
	public void onRelease() {
		setState(STATE_END);
	}

	@Override
	public void onError(int what, int extra) {
		setState(STATE_ERROR);
	}

	private void setStateFrom(int newState, int... allowedFrom) {
		synchronized (this) {
			for (int state : allowedFrom) {
				if (state == mState) {
					setState(newState);
					return;
				}
			}
		}
	}

	/**
	 * The listener is called under this object's lock, so changes reach it one at a time and in
	 * order.
	 */
	private synchronized void setState(int newState) {
		if (newState != mState) {
			final int oldState = mState;
			mState = newState;
			mListener.onMediaPlayerStateChanged(oldState, newState);
		}
	}
}
