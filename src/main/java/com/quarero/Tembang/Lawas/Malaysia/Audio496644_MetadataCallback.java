/*
 * Receives the metadata result for one AudioItem of Audio496644 and turns it into the track info
 * dialog. Progress dialog GETTING_TRACK_INFO_DIALOG is dropped, trackInfoTask and
 * pendingTrackInfoItem are cleared, the trackInfo fields are filled, and then dialog 2 is shown.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio496644_MetadataCallback
        implements MetadataCallback
{
    final Audio496644 outer;
    final AudioItem item;

    Audio496644_MetadataCallback(Audio496644 audio496644, AudioItem audioItem)
    {
        this.outer = audio496644;
        this.item = audioItem;
    }

    /**
     * Title and description always come from the item. Artist, album and year come from the
     * metadata, or are emptied when none arrived, so values from an earlier track are not shown.
     */
    @Override
    public final void onMetadata(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(Audio496644.GETTING_TRACK_INFO_DIALOG);
        // The finished task is released so the activity no longer holds it.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll goes back to 0 so each new track's info opens at the top.
        this.outer.trackInfoScrollY = 0;
        // The flag and all the fields are set before showDialog, so dialog 2 is built with this
        // track's values.
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
