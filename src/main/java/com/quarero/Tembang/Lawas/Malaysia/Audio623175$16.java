package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Bound to one owner and one item.
 */
final class Audio623175$16 implements RemoteTrackInfoTask.ExpansionCallback
{
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String result, int error)
	{
		// Only error codes -3 and -1 keep the result text on the owner; other codes are ignored.
		if(error == -3 || error == -1)
			owner.lastBadHtml = result;
		//else do nothing
	}
    
	final Audio623175 owner; final AudioItem item; 
	
	Audio623175$16(Audio623175 audio623175, AudioItem item)
	{
		owner = audio623175; this.item = item;
	}
	
}
