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
	public final void onTrackInfo(final StreamInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Assigns uri to audio.lastHtml on a bad page or an error status
	 */
	@Override
	public final void onError(final String uri,
			final int errorCode) {
		// Only a bad page or an error status keeps the uri. Any other code leaves audio.lastHtml unchanged.
		switch (errorCode) {
		case RemoteTrackInfoTask.ERROR_BAD_PAGE:
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
			audio.lastHtml = uri;
		default:
		}
	}    
}
