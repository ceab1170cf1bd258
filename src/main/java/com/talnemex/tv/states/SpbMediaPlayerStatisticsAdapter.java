/*
 * Forwards each player lifecycle event to an ITalneMexMediaPlayerStatistics object, passing along
 * the player given in onAttachMediaPlayer. On every onSetDataSource, parameters are fetched from
 * the provider and pushed to the statistics object before the event itself is forwarded. Both
 * prepare paths also switch statistics on in the player when one is attached.
 */
package com.talnemex.tv.states;

import android.os.Bundle;

import com.talnemex.tv.player.IMediaPlayer;

public final class SpbMediaPlayerStatisticsAdapter implements IMediaPlayerEventsListener{
	
	private final ITalneMexMediaPlayerStatistics mStatistics;
	/**
	 * Null until onAttachMediaPlayer; it is passed to mStatistics unchecked and guarded only where
	 * a method is called on it.
	 */
	private IMediaPlayer mPlayer;
	private final IMediaPlayerParamsProvider mParamsProvider;
	
	/**
	 * Supplies the parameter bundle read at each onSetDataSource.
	 */
	public interface IMediaPlayerParamsProvider{
		public abstract Bundle getParams();
	}
	
	public SpbMediaPlayerStatisticsAdapter(ITalneMexMediaPlayerStatistics statistics, IMediaPlayerParamsProvider paramsProvider){
		mStatistics			= statistics;
		mParamsProvider 	= paramsProvider;
	}
	
	@Override
	public void onAttachMediaPlayer(IMediaPlayer player) {
		mPlayer = player;
	}

	public void setParams(Bundle params) {
		mStatistics.setParams(params);
	}

	@Override
	public void onReset() {
		mStatistics.onReset(mPlayer);
	}

	@Override
	public void onSetDataSource(String path, int seekTo) {
		
		// Parameters are refreshed before the data-source event so the statistics see the new
		// values when the source is reported.
		setParams(mParamsProvider.getParams());
		
		mStatistics.onSetDataSource(mPlayer, path, seekTo);
	}

	@Override
	public void onPrepareAsync() {
		mStatistics.onPrepareAsync(mPlayer);
		if(mPlayer != null) {
			mPlayer.setStatistic(true);
		}
	}

	@Override
	public void onPrepareSync() {
		// Synchronous preparation and the onPrepared callback both map to mStatistics.onPrepare,
		// so one sync prepare can report twice.
		mStatistics.onPrepare(mPlayer);
		if(mPlayer != null) {
			mPlayer.setStatistic(true);
		}		
	}


	@Override
	public void onStart() {
		mStatistics.onStart(mPlayer);
	}

	@Override
	public void onStop() {
		mStatistics.onStop(mPlayer);
	}

	@Override
	public void onPause() {
		mStatistics.onPause(mPlayer);
	}

	@Override
	public void onRelease() {
		// Release is reported to the statistics as a reset.
		mStatistics.onReset(mPlayer);
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		mStatistics.onVideoSizeChanged(mPlayer, width, height);
	}

	@Override
	public void onBufferingUpdate(int percent) {
		mStatistics.onBufferingUpdate(mPlayer, percent);
	}

	@Override
	public void onCompletion() {
		mStatistics.onCompletion(mPlayer);
	}

	@Override
	public void onError(int what, int extra) {
		mStatistics.onError(mPlayer, what, extra);
	}

	@Override
	public void onInfo(int what, int extra) {
		mStatistics.onInfo(mPlayer, what, extra);
	}

	@Override
	public void onPrepared() {
		mStatistics.onPrepare(mPlayer);
	}

	@Override
	public void onSeekComplete() {
		mStatistics.onSeekComplete(mPlayer);
	}
}
