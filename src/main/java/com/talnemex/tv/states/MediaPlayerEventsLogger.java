/*
 * Logs media player callbacks through LogTv and renders info and error codes as fixed-width labels
 * followed by the code in padded decimal and hexadecimal. The constructor hands the superclass a
 * nested MediaPlayerStateLogger, a state-change listener that logs each transition together with
 * the milliseconds spent in the previous state. The player is stored only in onAttachMediaPlayer,
 * so callbacks that read it (onSeekComplete, onPrepared) depend on attachment having happened
 * first. onPrepared, onError and onSetDataSource also forward to the superclass, the last only for
 * a non-empty path, while the other overrides only log.
 */
package com.talnemex.tv.states;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.utils.LogTv;

public class MediaPlayerEventsLogger extends MediaPlayerStateMachineAdapter{
	
	public static final String TAG = "MediaPlayerLogger";
	
	/**
	 * Null until onAttachMediaPlayer runs; dereferenced without a check in onSeekComplete and
	 * through showPlayerType.
	 */
	private	IMediaPlayer mPlayer;
	
	/**
	 * Minimum widths used by getUserFriendlyNumber: the decimal part is right-aligned with spaces
	 * and the hex part is left-filled with zeros.
	 */
	private static final int	NUMBER_OF_CHARS_DEC		= 5;
	private static final int	NUMBER_OF_CHARS_IN_HEX	= 4;
	private static final String ZERO = String.valueOf(0); 
	
	public MediaPlayerEventsLogger() {
		super(new MediaPlayerStateLogger());
	}
	
	@Override
	public void onAttachMediaPlayer(IMediaPlayer player) {
		super.onAttachMediaPlayer(player);
		mPlayer = player;
	}

	@Override
	public void onSeekComplete() {
		
		// Reads the position from the attached player, so a seek completion arriving before
		// attachment would dereference a null mPlayer.
		LogTv.d(TAG, "on seek complete. pos - ", 
			  		mPlayer.getCurrentPosition()
			  );
	}

	@Override
	public void onPrepared() {
		// The superclass runs first, so the player type is logged after its prepared handling.
		super.onPrepared();
		
		showPlayerType(mPlayer);
	}

	@Override
	public void onBufferingUpdate(int percent) {

		String percentString;
		
		// Right-aligns the percentage to three characters: 7 gives "  7", 42 gives " 42", 100
		// gives "100"; a negative value is also below 10 and gets two spaces.
		if(percent < 10)
			percentString = "  " + String.valueOf(percent);
		else
			if(percent < 100)
				percentString = " " + String.valueOf(percent);
			else
				percentString = String.valueOf(percent);
		
		LogTv.d(TAG, "on buffering complete( -", percentString, "%");
	}

	@Override
	public void onInfo(int what, int extra) {
		
		// The info code is shown both as a label from getInfoWhatString and numerically; extra has
		// no label and is shown only numerically.
		LogTv.d(TAG, "on info. " 
				+ " what(", getInfoWhatString(what), ";", getUserFriendlyNumber(what),	")."
				+ " extra(", getUserFriendlyNumber(extra), ")"
				);
	}

	@Override
	public void onError(int what, int extra) {
		
		LogTv.d(TAG, "on error. " 
	    		+ " what(", getErrorWhatString(what), ";", getUserFriendlyNumber(what),	")."
				+ " extra(", getUserFriendlyNumber(extra), ")"
				);
		
		// Logged before the superclass handles the error, so the log line precedes any state
		// change it triggers.
		super.onError(what, extra);
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		
		LogTv.d(TAG, "on video size changed. ", width, " X ", height);
		
	}

	@Override
	public void onSetDataSource(String path, int seekTo) {
		
		LogTv.d(TAG, "on set data source(seek to ", seekTo, ") path - ", path);
		
		// TextUtils.isEmpty is true for both null and "", so such a path is logged but never
		// reaches the superclass.
		if(!TextUtils.isEmpty(path))
			super.onSetDataSource(path, seekTo);
	}
	
	/**
	 * Builds "<decimal> - 0x<HEX>": 701 gives "  701 - 0x02BD". A negative code such as -1004
	 * becomes "-1004 - 0xFFFFFC14", because toHexString yields the 8-digit two's-complement form
	 * and both padding loops skip when the width is already reached.
	 */
	private static String	getUserFriendlyNumber(int code){
		final StringBuilder sb = new StringBuilder();

		final String codeString = String.valueOf(code);
		
		for(int i = 0, diff = NUMBER_OF_CHARS_DEC - codeString.length(); i < diff; i++)
			sb.append(" ");

		sb.append(codeString);
		sb.append(" - 0x");
		
		final String hex = Integer.toHexString(code);
		
		for(int i = 0, diff = NUMBER_OF_CHARS_IN_HEX - hex.length(); i < diff; i++)
			sb.append(ZERO);
		
		sb.append(hex.toUpperCase());
		
		return sb.toString();
	}
	
	// Media player "info" codes
	private static String	getInfoWhatString(int code){
		String infoString;
		
		// Because switch labels must be distinct constants, the TalneMexMediaPlayer codes cannot
		// coincide with any MediaPlayer code listed here.
		switch(code){
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				infoString = "UNKNOWN            ";
				break;

			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				infoString = "V_RENDERING_START  ";
				break;

			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				infoString = "V_TRACK_LAGGING    ";
				break;

			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				infoString = "BUFFERING_START    ";
				break;

			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				infoString = "BUFFERING_END      ";
				break;

			case TalneMexMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
				infoString = "NETWORK_BANDWIDTH  ";
				break;

			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				infoString = "BAD_INTERLEAVING   ";
				break;

			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				infoString = "NOT_SEEKABLE       ";
				break;

			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				infoString = "METADATA_UPDATE    ";
				break;
		        
		    case TalneMexMediaPlayer.MEDIA_INFO_DEVICE_DECODER_LAGGING:
		    	infoString = "DEVICE_DECODER_LAGGING";
		    	break;
		    	
			default:
				// Unrecognised codes get blanks of label width, leaving the numeric part that
				// follows as the only identification.
				infoString = "                   ";
		}
		
		return infoString;
	}
	
	// Media player "error" codes
	private static String	getErrorWhatString(int code){
		String errorString;

		switch(code){
		    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
		    	errorString = "UNKNOWN        ";
		    	break;
		    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
		    	errorString = "SERVER_DIED    ";
		    	break;
		    case MediaPlayer.MEDIA_ERROR_MALFORMED:
		    	errorString = "MALFORMED      ";
		    	break;
		    case MediaPlayer.MEDIA_ERROR_IO:
		    	errorString = "ERROR_IO       ";
		    	break;
		    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
		    	errorString = "UNSUPPORTED    ";
		    	break;
		    case TalneMexMediaPlayer.MEDIA_ERROR_CODEC_FAILED:
		        errorString = "CODEC_FAILED   ";
		        break;
		    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
		        errorString = "TIMED_OUT      ";
		        break;       
		    	
		    // An info constant is reused here, so that code also gets a label when reported
		    // through onError.
		    case TalneMexMediaPlayer.MEDIA_INFO_DEVICE_DECODER_LAGGING:
		        errorString = "DEV_DEC_LAGG   ";
		        break;
		        
		    case TalneMexMediaPlayer.MEDIA_ERROR_DEVICE_PROVISION:
		    	errorString = "DEV_PROVISION  ";
		    	break;
		    
		    case TalneMexMediaPlayer.MEDIA_ERROR_DEVICE_NOT_SECURED:
		    	errorString = "DEV_NOT_SECURED";
		    	break;
		        
			default:;
			errorString = "               ";
		}
		
		return errorString;
	}
	
	private static final void 	showPlayerType(IMediaPlayer player){
			LogTv.d(TAG, "Player type: ", player.getPlayerType());
	}
	
	
	/**
	 * Holds the most recent state and the time of the last change; toString reports that state.
	 */
	private static final class MediaPlayerStateLogger implements IMediaPlayerStateChangeListener {
		
		private int 	mStateCode 			= STATE_UNKNOWN;
		/**
		 * Set at construction, so the first logged interval is measured from when the logger was
		 * created.
		 */
		private long 	mLastStateChangeTime = System.currentTimeMillis();

		@Override
		public void onMediaPlayerStateChanged(int oldState, int newState) {

			mStateCode			 		= newState;
			final long currentTime 		= System.currentTimeMillis();
			// For example, changes at 1000 ms and then 1250 ms log 250 for the second transition.
			final long diff 			= currentTime - mLastStateChangeTime;
			mLastStateChangeTime 		= currentTime;
			
			LogTv.d(TAG + "State", "on state changed: from ", 
								getCodeString(oldState), " to ", getCodeString(newState), 
								". (ms)", diff);
		}

		@Override
		public String toString() {
			return "State - " + getCodeString(mStateCode);
		}

		/**
		 * Labels are padded to 11 characters for aligned log columns; codes outside the listed
		 * STATE_ constants map to the fallback label.
		 */
		private static final String getCodeString(int code) {
			String strCode;
			
			switch(code){
				case STATE_IDLE:
					strCode = "Idle       ";
					break;
					
				case STATE_INITIALIZED:
					strCode = "Initialized";
					break;

				case STATE_PREPARING:
					strCode = "Preparing  ";
					break;

				case STATE_PREPARED:
					strCode = "Prepared   ";
					break;

				case STATE_STARTED:
					strCode = "Started    ";
					break;

				case STATE_STOPPED:
					strCode = "Stopped    ";
					break;

				case STATE_PAUSED:
					strCode = "Paused     ";
					break;

				case STATE_PLAYBACK_COMPLETED:
					strCode = "Playback completed";
					break;

				case STATE_END:
					strCode = "End        ";
					break;

				case STATE_ERROR:
					strCode = "Error      ";
					break;

				default:
					strCode = "Uknown     ";;
			}

			return strCode;
		}
		
	}
	
	
}
