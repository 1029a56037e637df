/*
 * Turns the metadata result for one AudioItem into the Audio623587 track-info dialog. The title
 * and description always come from the bound item. Artist, album and year come from the TrackInfo.
 * The progress dialog is closed and the task field cleared before the fields are filled, and the
 * dialog is shown after all of them are set.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio623587_MetadataCallback
  implements MetadataCallback
{
  final Audio623587 activity;
  final AudioItem item;

  Audio623587_MetadataCallback(Audio623587 audio623587, AudioItem audioItem)
  {
    this.activity = audio623587;
    this.item = audioItem;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio623587.DIALOG_GETTING_TRACK_INFO_ID);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata blanks artist, album and year, so nothing from the previous track remains.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Blank whatever the metadata holds; only artist, album and year are read from it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // All fields are set and the scroll reset before dialog 2 is shown, so it opens with this track's
    // values.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoItem = null;
    this.activity.showDialog(Audio623587.DIALOG_TRACK_INFO_ID);
  }
}
