/*
 * Runnable that shows Audio496652's track info dialog for an item without metadata. It closes the
 * progress dialog, clears trackInfoTask and trackInfoItem, and then opens DIALOG_TRACK_INFO.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio496652_TrackInfoFallback
    implements Runnable
{

    private final AudioItem item;
    private final Audio496652 owner;

    Audio496652_TrackInfoFallback(Audio496652 audio496652, AudioItem audioitem)
    {
        owner = audio496652;
        item = audioitem;
    }

    /**
     * Same as the metadata callback with no result: every metadata field is blank, and only the
     * title and description come from the item.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio496652.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll resets to 0 and showingTrackInfo is set before the dialog is shown, so it
        // opens at the top with these values.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio496652.DIALOG_TRACK_INFO);
    }
}
