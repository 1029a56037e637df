/*
 * Applies the metadata result for one AudioItem to Audio623175. onMetadata removes the progress
 * dialog, clears infoTask and trackInfoItem, fills the trackInfo fields from the item and the
 * metadata, and then shows DIALOG_TRACK_INFO.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio623175_MetadataCallback implements MetadataCallback
{
	@Override
	public final void onMetadata(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(Audio623175.DIALOG_GETTING_TRACK_INFO);
		// infoTask is cleared so the owner no longer holds the finished task.
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are cleared so values from an earlier track are
		// not shown.
		if(trackInfo != null)
		{
    			owner.trackInfoArtist = trackInfo.artist;
    			owner.trackInfoAlbum = trackInfo.album;
    			owner.trackInfoYear = trackInfo.year;
    		}
    		else
    		{
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		// The scroll is reset to 0 so the new track's text opens at the top.
    		owner.trackInfoScrollY = 0;
    		// Set before showDialog, which comes last.
    		owner.showingTrackInfo = true;
    		owner.trackInfoItem = null;
    		owner.showDialog(Audio623175.DIALOG_TRACK_INFO);
    	}
    
	/**
	 * Both are fixed at construction; the item is the one the lookup was started for.
	 */
	final Audio623175 owner; final AudioItem item; 
	
	Audio623175_MetadataCallback(Audio623175 audio623175, AudioItem item)
	{
		owner = audio623175; this.item = item;
	}
	
}
