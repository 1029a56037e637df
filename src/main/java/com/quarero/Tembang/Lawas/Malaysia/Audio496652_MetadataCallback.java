/*
 * Turns the metadata result for one AudioItem into Audio496652's track info dialog. onMetadata
 * removes the progress dialog, releases trackInfoTask and trackInfoItem, and fills the trackInfo
 * fields. Only then does it show DIALOG_TRACK_INFO, so the dialog reads the new values.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio496652_MetadataCallback implements MetadataCallback
{
    private final AudioItem item;
    private final Audio496652 owner;

    Audio496652_MetadataCallback(Audio496652 audio496652, AudioItem audioitem)
    {
        owner = audio496652;
        item = audioitem;
    }

    /**
     * A null result blanks artist, album and year so values from an earlier track are not shown.
     * Shoutcast is always cleared, and title and description always come from the item.
     */
    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        owner.removeDialog(Audio496652.DIALOG_GETTING_TRACK_INFO);
        // The task reference is dropped so the owner no longer points at a finished lookup.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset to 0 so the dialog opens at the top for the new track.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(Audio496652.DIALOG_TRACK_INFO);
    }
}
