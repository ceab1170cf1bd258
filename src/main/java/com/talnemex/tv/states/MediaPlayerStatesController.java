/*
 * Tracks playback readiness as boolean flags updated from player lifecycle callbacks, so callers
 * can ask whether duration, pause or paused/started checks are currently meaningful. Each callback
 * sets or clears a fixed subset of flags: preparation and data-source changes reset start and
 * completion, while onStart sets started and clears paused. The paused flag is never cleared by
 * onSetDataSource, so isStreamPaused combines it with the started flag.
 */
package com.talnemex.tv.states;

public class MediaPlayerStatesController extends AbstractMediaPlayerEventsListener {

	/**
	 * Protected so subclasses can adjust flags; only mIsGetDurationReady is private and changes
	 * solely through the callbacks.
	 */
	protected boolean mIsComplete        	= false;	
	protected boolean mIsReadyForPause   	= false;	
	private boolean mIsGetDurationReady = false;	
	protected boolean mStreamStarted     	= false;
	protected boolean mStreamPaused      	= false;	

	public boolean isComplete(){
		return mIsComplete;
	}
	
	public boolean isReadyForPause(){
		return mIsReadyForPause;
	}
	
	public boolean isReadyForGetDuration(){
		return mIsGetDurationReady;
	}
	
	public boolean isPrepared(){
		// Returns the same flag as isReadyForGetDuration, which onPrepared sets and prepare,
		// data-source, reset, release and error callbacks clear.
		return mIsGetDurationReady;
	}
	
	public boolean isStreamStarted(){
		return mStreamStarted;
	}
	
	public boolean streamNotStarted(){
		return !mStreamStarted;
	}
	
	public boolean isStreamPaused(){
		// A pause counts only while started: onPause before any onStart, or after onSetDataSource
		// clears started, reports false.
		return mStreamStarted && mStreamPaused;
	}
	
	@Override
	public void onPrepared() {
		mStreamStarted 		= false;
		mIsGetDurationReady = true;
		mIsComplete 		= false;
	}

	@Override
	public void onPrepareAsync() {
		mStreamStarted 		= false;
		mIsGetDurationReady = false;
		mIsComplete 		= false;
	}

	@Override
	public void onStart() {
		mStreamStarted = true;
		mIsComplete 	= false;
		mStreamPaused   = false;
	}

	@Override
	public void onPause() {
		mStreamPaused = true;
	}

	@Override
	public void onSetDataSource(String path, int seekTo) {
		mIsComplete 		= false;
		mIsReadyForPause 	= false;
		mStreamStarted 		= false;
		mIsGetDurationReady = false;
	}

	@Override
	public void onCompletion() {
		mIsComplete = true;
	}

	@Override
	public void onBufferingUpdate(int percent) {
		// Any buffering, info or size event marks the player ready for pause; setDataSource,
		// reset, stop, release and error clear it.
		mIsReadyForPause = true;
	}

	@Override
	public void onInfo(int what, int extra) {
		mIsReadyForPause = true;
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		mIsReadyForPause = true;
	}

	@Override
	public void onReset() {
		mIsReadyForPause 	= false;
		mIsGetDurationReady = false;
		mIsComplete 		= false;
	}

	@Override
	public void onStop() {
		mIsReadyForPause 	= false;
	}

	@Override
	public void onRelease() {
		mIsReadyForPause 	= false;
		mIsGetDurationReady = false;
		mIsComplete 		= false;
	}

	@Override
	public void onError(int what, int extra) {
		mIsReadyForPause 	= false;
		mIsGetDurationReady = false;
		mIsComplete 		= false;
	}
}
