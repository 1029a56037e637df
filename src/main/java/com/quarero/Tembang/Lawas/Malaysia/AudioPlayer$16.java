package com.quarero.Tembang.Lawas.Malaysia;

final class AudioPlayer$16
  implements RemoteTrackInfoTask.ExpansionCallback
{
  final AudioPlayer activity;
  final AudioItem item;

  AudioPlayer$16(AudioPlayer paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.activity = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this.activity.showTrackInfo(this.item, paramTrackInfo2);
  }
}
