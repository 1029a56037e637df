package com.quarero.Tembang.Lawas.Malaysia;

/**
 * An implementation of [MetadataCallback] which shows a track info
 * dialog for a given audio item.
 */
final class MetadataCallbackImpl implements MetadataCallback {
    final Audio496648 audio;	        
    final AudioItem item;    	    	
    
    /**
	 * ctor stores the audio and item args in field variables 
	 */
	MetadataCallbackImpl(final Audio496648 audio,
			final AudioItem item
			) {
		this.audio = audio;
		this.item = item;		
	}
	
	/**
	 * Displays fetched track info and prepares to construct and
	 * show a track info dialog
	 */
	@Override
	public final void onMetadata(final TrackInfo trackInfo) {
		// Any dialog with id 3 is removed before the pending lookup is cleared, and dialog 2 is
		// shown only after all fields are filled.
		audio.removeDialog(3);
		audio.pendingTask = null;
		
		audio.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings rather than null. The
		// title and description always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;				
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";	
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);		
	}    
}
