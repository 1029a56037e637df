/*
 * Runnable that opens Audio496644's track info dialog for an item whose metadata could not be
 * read. It clears the pending task and item and shows only the item's title and description.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio496644_TrackInfoFallback
        implements Runnable
{
    final Audio496644 outer;
    final AudioItem item;

    Audio496644_TrackInfoFallback(Audio496644 audio496644, AudioItem audioItem)
    {
        this.outer = audio496644;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(Audio496644.GETTING_TRACK_INFO_DIALOG);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so that nothing from an earlier track
        // remains.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
