package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Shows the track-info dialog using only the item's title and description, with every remote field
 * blank.
 */
final class TrackFallbackRunnable
implements Runnable
{
	final Audio623082 owner;
	final AudioItem item;

	TrackFallbackRunnable (final Audio623082 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog (3);
		owner.infoTask = null;
		owner.trackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// The dialog's scroll position is reset after the description is assigned and before the
		// dialog is shown.
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog (2);
	}

}
