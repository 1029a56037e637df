/*
 * Opens the Audio623587 track-info dialog without remote metadata. It closes the progress dialog
 * and clears the task and the pending item. It then takes the title and description from the bound
 * item and blanks artist, album, year and shoutcast.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio623587_TrackInfoFallback
  implements Runnable
{
  final Audio623587 activity;
  final AudioItem item;

  Audio623587_TrackInfoFallback(Audio623587 audio623587, AudioItem audioItem)
  {
    this.activity = audio623587;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio623587.DIALOG_GETTING_TRACK_INFO_ID);
    // This fills the dialog from the item alone: title and description, with the other fields
    // blank.
    this.activity.trackInfoTask = null;
    // Unlike the metadata callback, this clears the pending item before the fields are set.
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll and the showing flag are set before showDialog, which comes last so the dialog
    // sees this item's fields.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio623587.DIALOG_TRACK_INFO_ID);
  }
}
