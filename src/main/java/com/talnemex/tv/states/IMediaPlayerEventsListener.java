package com.talnemex.tv.states;

import com.talnemex.tv.player.IMediaPlayer;

/**
 * Receives the events of a TalneMexMediaPlayer. onAttachMediaPlayer comes first, when the listener
 * is added; the others follow the player's calls and callbacks, on the thread that made them.
 */
public interface IMediaPlayerEventsListener {

	void onAttachMediaPlayer(IMediaPlayer player);

	void onReset();

	void onSetDataSource(String path, int seekTo);

	void onPrepareAsync();

	void onPrepareSync();

	void onStart();

	void onStop();

	void onPause();

	void onRelease();

	void onVideoSizeChanged(int width, int height);

	void onBufferingUpdate(int percent);

	void onCompletion();

	void onError(int what, int extra);

	void onInfo(int what, int extra);

	void onPrepared();

	void onSeekComplete();
}
