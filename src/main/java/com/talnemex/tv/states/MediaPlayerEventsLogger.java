package com.talnemex.tv.states;

import android.text.TextUtils;

import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.utils.LogTv;

/**
 * Logs every player event at debug level under TAG. The state machine adapter is given a
 * MediaPlayerStateLogger, so state transitions are logged too.
 */
public class MediaPlayerEventsLogger extends MediaPlayerStateMachineAdapter{
	
	public static final String TAG = "MediaPlayerLogger";
	
	private	IMediaPlayer mPlayer;
	
	private static final int	NUMBER_OF_CHARS_DEC		= 5;
	private static final int	NUMBER_OF_CHARS_IN_HEX	= 4;
	private static final String ZERO = String.valueOf(0); 
	
	public MediaPlayerEventsLogger() {
		super(new MediaPlayerStateLogger());
	}
	
	@Override
	public void onAttachMediaPlayer(IMediaPlayer player) {
		super.onAttachMediaPlayer(player);
		// This is the only place mPlayer is set. onSeekComplete and onPrepared read it, so a
		// player must be attached before those events arrive.
		mPlayer = player;
	}

	@Override
	public void onSeekComplete() {
		
		LogTv.d(TAG, "on seek complete. pos - ", 
			  		mPlayer.getCurrentPosition()
			  );
	}

	@Override
	public void onPrepared() {
		super.onPrepared();
		
		showPlayerType(mPlayer);
	}

	@Override
	public void onBufferingUpdate(int percent) {

		String percentString;
		
		// Pads the percent on the left to three characters so log lines stay aligned. For example,
		// 5 becomes "  5", 42 becomes " 42" and 100 becomes "100".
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
		
		super.onError(what, extra);
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		
		LogTv.d(TAG, "on video size changed. ", width, " X ", height);
		
	}

	@Override
	public void onSetDataSource(String path, int seekTo) {
		
		LogTv.d(TAG, "on set data source(seek to ", seekTo, ") path - ", path);
		
		// A null or empty path is still logged, but it is not passed to the state machine, so no
		// state change follows from it.
		if(!TextUtils.isEmpty(path))
			super.onSetDataSource(path, seekTo);
	}
	
	/**
	 * Shows the decimal value right-aligned in five characters and the hex value padded to at
	 * least four digits. For example, 701 gives "  701 - 0x02BD". Longer values are not cut: -1004
	 * gives "-1004 - 0xFFFFFC14".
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
		String errorString;
		
		switch(code){
			case 1:
				errorString = "UNKNOWN            ";
				break;

			case 3:
				errorString = "V_RENDERING_START  ";
				break;

			case 700:
				errorString = "V_TRACK_LAGGING    ";
				break;

			case 701:
				errorString = "BUFFERING_START    ";
				break;

			case 702:
				errorString = "BUFFERING_END      ";
				break;

			case 703:
				errorString = "NETWORK_BANDWIDTH  ";
				break;

			case 800:
				errorString = "BAD_INTERLEAVING   ";
				break;

			case 801:
				errorString = "NOT_SEEKABLE       ";
				break;

			case 802:
				errorString = "METADATA_UPDATE    ";
				break;
		        
		    case -1301:
		    	errorString = "DEVICE_DECODER_LAGGING";
		    	break;
		    	
			default:
				errorString = "                   ";
		}
		
		return errorString;
	}
	
	// Media player "error" codes
	private static String	getErrorWhatString(int code){
		String errorString;

		switch(code){
		    case 1:
		    	errorString = "UNKNOWN        ";
		    	break;
		    case 100:
		    	errorString = "SERVER_DIED    ";
		    	break;
		    case -1007:
		    	errorString = "MALFORMED      ";
		    	break;
		    case -1004:
		    	errorString = "ERROR_IO       ";
		    	break;
		    case -1010:
		    	errorString = "UNSUPPORTED    ";
		    	break;
		    case 201:
		        errorString = "CODEC_FAILED   ";
		        break;
		    case -110:
		        errorString = "TIMED_OUT      ";
		        break;       
		    	
		    case -1301:
		        errorString = "DEV_DEC_LAGG   ";
		        break;
		        
		    case -2001:
		    	errorString = "DEV_PROVISION  ";
		    	break;
		    
		    case -2002:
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
	 * This listener is handed to the superclass. It logs each transition, with the milliseconds
	 * since the previous one, under the tag TAG + "State".
	 */
	private static final class MediaPlayerStateLogger implements IMediaPlayerStateChangeListener {
		
		/**
		 * Stays -1 until the first transition, so toString shows "Uknown" until then.
		 */
		private int 	mStateCode 			= -1;
		/**
		 * Starts at construction, so the first logged interval is measured from when this logger
		 * was created.
		 */
		private long 	mLastStateChangeTime = System.currentTimeMillis();

		@Override
		public void onMediaPlayerStateChanged(int oldState, int newState) {

			mStateCode			 		= newState;
			final long currentTime 		= System.currentTimeMillis();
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
		 * Maps state codes 0 to 9 to names, most padded to 11 characters. Any other code maps to
		 * "Uknown".
		 */
		private static final String getCodeString(int code) {
			String strCode;
			
			switch(code){
				case 0:
					strCode = "Idle       ";
					break;
					
				case 1:
					strCode = "Initialized";
					break;

				case 2:
					strCode = "Preparing  ";
					break;

				case 3:
					strCode = "Prepared   ";
					break;

				case 4:
					strCode = "Started    ";
					break;

				case 5:
					strCode = "Stopped    ";
					break;

				case 6:
					strCode = "Paused     ";
					break;

				case 7:
					strCode = "Playback completed";
					break;

				case 8:
					strCode = "End        ";
					break;

				case 9:
					strCode = "Error      ";
					break;

				default:
					strCode = "Uknown     ";;
			}

			return strCode;
		}
		
	}
	
	
}
