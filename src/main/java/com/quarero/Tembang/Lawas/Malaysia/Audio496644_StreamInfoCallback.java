/*
 * Carries one AudioItem into a remote track info request for Audio496644. A result goes with that
 * item to showTrackInfo, and a failure can only update lastBadHtml.
 */
package com.quarero.Tembang.Lawas.Malaysia;

final class Audio496644_StreamInfoCallback
        implements RemoteTrackInfoTask.ExpansionCallback
{
    final Audio496644 outer;
    final AudioItem item;

    Audio496644_StreamInfoCallback(Audio496644 audio496644, AudioItem audioItem)
    {
        this.outer = audio496644;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamInfo info)
    {
        // This is the item captured at request time, not whatever the activity shows when the
        // answer arrives.
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        // Only a bad page or an error status keeps the uri in lastBadHtml; any other error leaves
        // the previous value.
        if ((errorCode == RemoteTrackInfoTask.ERROR_BAD_PAGE) || (errorCode == RemoteTrackInfoTask.ERROR_HTTP_STATUS)) {
            this.outer.lastBadHtml = uri;
        }
    }
}
