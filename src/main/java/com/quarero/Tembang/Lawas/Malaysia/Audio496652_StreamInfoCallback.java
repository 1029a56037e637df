/*
 * Callback attached to a remote track info request on Audio496652. Success forwards to
 * showTrackInfo. A bad page or an error status stores the uri in lastBadHtml, and any other error
 * changes nothing.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Captures the item at request time, and onTrackInfo passes that item together with the result to
 * the owner.
 */
final class Audio496652_StreamInfoCallback implements RemoteTrackInfoTask.ExpansionCallback
{
    private final AudioItem item;
    private final Audio496652 owner;

    Audio496652_StreamInfoCallback(Audio496652 audio496652, AudioItem audioitem)
    {
        owner = audio496652;
        item = audioitem;
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        // remember the stream for a bad page or an error status
        if(errorCode == RemoteTrackInfoTask.ERROR_BAD_PAGE || errorCode == RemoteTrackInfoTask.ERROR_HTTP_STATUS)
            owner.lastBadHtml = uri;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }
}
