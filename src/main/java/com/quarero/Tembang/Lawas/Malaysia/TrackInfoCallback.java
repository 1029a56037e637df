package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Passes the result of a remote track-info request back to owner for the given item.
 */
final class TrackInfoCallback
implements RemoteTrackInfoTask.ExpansionCallback
{
	final Audio623082 owner;
	final AudioItem item;

	TrackInfoCallback (final Audio623082 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo2 trackInfo)
	{
		owner.showTrackInfo (this.item, trackInfo);
	}

	@Override
	public final void onError (final String responseText, final int responseCode)
	{
		// Only response codes -3 and -1 keep the response text; every other error is dropped
		// silently.
		if (responseCode == -3 ||
				responseCode == -1)
			owner.lastBadHtml = responseText;
	}

}
