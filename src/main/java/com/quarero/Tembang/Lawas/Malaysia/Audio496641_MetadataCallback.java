/*
 * Handles the local metadata result for one AudioItem of Audio496641. It copies the result into
 * the activity's trackInfo fields and swaps progress dialog 3 for info dialog 2.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Fills the outer activity's track info fields from the loaded metadata, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audio496641_MetadataCallback implements MetadataCallback {
	final Audio496641 outer;
	final AudioItem item;

	Audio496641_MetadataCallback(Audio496641 audio496641, AudioItem audioItem) {
		outer = audio496641;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		outer.removeDialog(3);
		// The finished task is released so the activity no longer holds a reference to it.
		outer.metadataTask = null;

		outer.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so that values from a previous track are not
		// shown.
		if (trackInfo != null) {
			outer.trackInfoArtist =
					trackInfo.artist;
			outer.trackInfoAlbum =
					trackInfo.album;
			outer.trackInfoYear =
					trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll is reset to 0 so the new track's text opens at the top, not where the
		// previous one was left.
		outer.trackInfoScrollY = 0;

		// The fields and the scroll are set before the flag and the dialog, so the dialog shows
		// this track.
		outer.showingTrackInfo = true;
		// The item waiting for info is cleared, because its lookup is done.
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
