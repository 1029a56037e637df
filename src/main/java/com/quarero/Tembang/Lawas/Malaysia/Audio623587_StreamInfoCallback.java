/*
 * Passes one remote stream-info result to its Audio623587 activity. On success, showTrackInfo gets
 * the item bound at construction. A failure only records the uri, and only for two error codes.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio623587_StreamInfoCallback
  implements RemoteTrackInfoTask.ExpansionCallback
{
  final Audio623587 activity;
  final AudioItem item;

  Audio623587_StreamInfoCallback(Audio623587 audio623587, AudioItem audioItem)
  {
    this.activity = audio623587;
    this.item = audioItem;
  }

  @Override
  public final void onError(String uri, int errorCode)
  {
    // Only a bad page or an error status keeps the uri in lastBadHtml. Other codes are ignored.
    if ((errorCode == RemoteTrackInfoTask.ERROR_BAD_PAGE) || (errorCode == RemoteTrackInfoTask.ERROR_HTTP_STATUS))
      this.activity.lastBadHtml = uri;
  }

  @Override
  public final void onTrackInfo(StreamInfo trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }
}
