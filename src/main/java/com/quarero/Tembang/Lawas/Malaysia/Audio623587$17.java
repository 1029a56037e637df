package com.quarero.Tembang.Lawas.Malaysia;

final class Audio623587$17
  implements MetadataCallback
{
  final Audio623587 activity;
  final AudioItem item;

  Audio623587$17(Audio623587 paramAudio623587, AudioItem paramAudioItem)
  {
    this.activity = paramAudio623587;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata blanks artist, album and year, so nothing from the previous track remains.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // All fields are set and the scroll reset before dialog 2 is shown, so it opens with this track's
    // values.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoItem = null;
    this.activity.showDialog(2);
  }
}
