package com.quarero.Tembang.Lawas.Malaysia;

/**
 * A class which implements ExpansionCallback for a given audio item
 */
final class ExpansionCallbackImpl 
	implements RemoteTrackInfoTask.ExpansionCallback {
    final Audio496648 audio;	        
    final AudioItem item;    	    	
    
    /**
	 * ctor stores the audio and item args in field variables 
	 */
	ExpansionCallbackImpl(final Audio496648 audio,
			final AudioItem item
			) {
		this.audio = audio;
		this.item = item;		
	}
	
	/**
	 * Displays fetched track info
	 */
	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Assigns html to audio.lastHtml when -3 or -1 is passed as the error code
	 */
	@Override
	public final void onError(final String html,
			final int errorCode) {
		// Only codes -3 and -1 keep the html. Any other code leaves audio.lastHtml unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastHtml = html;
		default:
		}
	}    
}
