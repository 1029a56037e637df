package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Task which resets and clears track info, then shows the
 * track info dialog. item must not be null.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio496648 audio;
    final AudioItem item;
    
	/**
	 * Stores the audio and item args in field variables
	 */
    ShowTrackInfoTask(final Audio496648 audio,
    		final AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void run() {
    	// Only the title and description come from the item, and every other field is blanked. The
    	// pending lookup is cleared before the fields are refilled.
    	audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
    }

}
