/*
 * Callback that, once metadata arrives, closes dialog 3, clears the owner's pending info task and
 * track item, fills the track-info fields from the item and metadata, and shows dialog 2 scrolled
 * to the top.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class TrackMetaCallback
implements MetadataCallback
{
	final Audio623082 owner;
	final AudioItem item;

	TrackMetaCallback (final Audio623082 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata (final TrackInfo meta)
	{
		owner.removeDialog (3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (meta != null)
		{
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackItem = null;
		owner.showDialog (2);
	}

}
