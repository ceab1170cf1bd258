/*
 * Gives onAttachMediaPlayer and each event callback an empty body, so a subclass overrides only
 * the events it handles and the rest are dropped. The player passed to onAttachMediaPlayer is not
 * kept here; a subclass that needs it must override that method and store it.
 */
package com.talnemex.tv.states;

import com.talnemex.tv.player.IMediaPlayer;

/**
 * IMediaPlayerEventsListener that ignores every event, so subclasses override only the ones they
 * need.
 */
public abstract class AbstractMediaPlayerEventsListener implements IMediaPlayerEventsListener {

	@Override
	public void onAttachMediaPlayer(IMediaPlayer player) {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onSetDataSource(String path, int seekTo) {
	}

	@Override
	public void onPrepareAsync() {
	}

	@Override
	public void onPrepareSync() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
	}

	@Override
	public void onBufferingUpdate(int percent) {
	}

	@Override
	public void onCompletion() {
	}

	/**
	 * Errors are dropped unless a subclass overrides this.
	 */
	@Override
	public void onError(int what, int extra) {
	}

	@Override
	public void onInfo(int what, int extra) {
	}

	@Override
	public void onPrepared() {
	}

	@Override
	public void onSeekComplete() {
	}
}
