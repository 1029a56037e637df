package com.quarero.Tembang.Lawas.Malaysia;

final class Audio623587$16
  implements RemoteTrackInfoTask.ExpansionCallback
{
  final Audio623587 activity;
  final AudioItem item;

  Audio623587$16(Audio623587 paramAudio623587, AudioItem paramAudioItem)
  {
    this.activity = paramAudio623587;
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
