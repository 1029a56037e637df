package com.quarero.Tembang.Lawas.Malaysia;

final class Audio623587$18
  implements Runnable
{
  final Audio623587 activity;
  final AudioItem item;

  Audio623587$18(Audio623587 paramAudio623587, AudioItem paramAudioItem)
  {
    this.activity = paramAudio623587;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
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
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
