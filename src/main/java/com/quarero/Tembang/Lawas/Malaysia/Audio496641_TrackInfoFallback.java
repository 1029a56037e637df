/*
 * Runnable that shows track info for an item when no metadata is available. It clears metadataTask
 * and pendingTrackItem and fills the fields from the item alone.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Fallback that shows only the item's title and description, with every other track info field
 * blanked.
 */
final class Audio496641_TrackInfoFallback implements Runnable {
	final Audio496641 outer;
	final AudioItem item;

	Audio496641_TrackInfoFallback(Audio496641 audio496641, AudioItem audioItem) {
		outer = audio496641;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;

		// showingTrackInfo is set before showDialog, the same order the metadata callback uses.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
