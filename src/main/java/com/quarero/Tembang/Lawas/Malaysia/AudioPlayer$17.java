package com.quarero.Tembang.Lawas.Malaysia;

final class AudioPlayer$17
  implements MetadataCallback
{
  final AudioPlayer activity;
  final AudioItem item;

  AudioPlayer$17(AudioPlayer paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.activity = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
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
    // All fields are set and refreshed before dialog 2 is shown, so it opens with this track's
    // values.
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
