package com.quarero.Tembang.Lawas.Malaysia;

final class AudioPlayer$18
  implements Runnable
{
  final AudioPlayer activity;
  final AudioItem item;

  AudioPlayer$18(AudioPlayer paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.activity = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // This fills the dialog from the item alone: title and description, with the other fields
    // blank.
    this.activity.clearTrackInfo();
    // Unlike the metadata callback, this prepares the dialog before the fields are set.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
