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
	public final void onTrackInfo (final StreamInfo trackInfo)
	{
		owner.showTrackInfo (this.item, trackInfo);
	}

	@Override
	public final void onError (final String uri, final int errorCode)
	{
		// Only a bad page or an error status keeps the uri; every other error is dropped
		// silently.
		if (errorCode == RemoteTrackInfoTask.ERROR_BAD_PAGE ||
				errorCode == RemoteTrackInfoTask.ERROR_HTTP_STATUS)
			owner.lastBadHtml = uri;
	}

}
