package com.talnemex.tv.states;

import android.os.Bundle;

import com.talnemex.tv.player.IMediaPlayer;

/**
 * Receives player events for statistics, each with the player it came from (null until a player is
 * attached).
 */
public interface ITalneMexMediaPlayerStatistics {

	void setParams(Bundle params);

	void onReset(IMediaPlayer player);

	void onSetDataSource(IMediaPlayer player, String path, int seekTo);

	void onPrepareAsync(IMediaPlayer player);

	/**
	 * Called both when a synchronous prepare starts and when the player is prepared.
	 */
	void onPrepare(IMediaPlayer player);

	void onStart(IMediaPlayer player);

	void onStop(IMediaPlayer player);

	void onPause(IMediaPlayer player);

	void onVideoSizeChanged(IMediaPlayer player, int width, int height);

	void onBufferingUpdate(IMediaPlayer player, int percent);

	void onCompletion(IMediaPlayer player);

	void onError(IMediaPlayer player, int what, int extra);

	void onInfo(IMediaPlayer player, int what, int extra);

	void onSeekComplete(IMediaPlayer player);
}
