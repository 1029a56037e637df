/*
 * Passes the result of one remote track-info request to its Audio623175 owner. A successful
 * StreamInfo goes to showTrackInfo, and a failure at most records the uri on the owner.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Bound to one owner and one item.
 */
final class Audio623175_StreamInfoCallback implements RemoteTrackInfoTask.ExpansionCallback
{
	@Override
	public final void onTrackInfo(StreamInfo trackInfo)
	{
		// The item given at construction is passed, not whatever item the owner holds now.
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String uri, int errorCode)
	{
		// Only a bad page or an error status keeps the uri on the owner; other codes are ignored.
		if(errorCode == RemoteTrackInfoTask.ERROR_BAD_PAGE || errorCode == RemoteTrackInfoTask.ERROR_HTTP_STATUS)
			owner.lastBadHtml = uri;
		//else do nothing
	}
    
	final Audio623175 owner; final AudioItem item; 
	
	Audio623175_StreamInfoCallback(Audio623175 audio623175, AudioItem item)
	{
		owner = audio623175; this.item = item;
	}
	
}
