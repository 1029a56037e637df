/*
 * Ends a track-info lookup without remote details. It closes the progress dialog, drops the
 * owner's task and pending item, fills the track-info fields from the bound AudioItem alone, and
 * opens the track-info dialog.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio623175_TrackInfoFallback implements Runnable
{
	@Override
	public final void run()
	{
		// Shows track info with title and description only, clearing every metadata field.
		owner.removeDialog(Audio623175.DIALOG_GETTING_TRACK_INFO);
    		owner.infoTask = null;
    		owner.trackInfoItem = null;
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		// Reset like the other fields, so nothing from an earlier track carries into this
    		// dialog.
    		owner.trackInfoScrollY = 0;
    		owner.showingTrackInfo = true;
    		// Called last, after every field is written, so the dialog is built from this item's
    		// values.
    		owner.showDialog(Audio623175.DIALOG_TRACK_INFO);
    	}
    
	final Audio623175 owner; final AudioItem item; 
	
	Audio623175_TrackInfoFallback(Audio623175 audio623175, AudioItem item)
	{
		owner = audio623175; this.item = item;
	}
	
}
