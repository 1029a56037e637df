package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Captures the item at request time, and onTrackInfo passes that item together with the result to
 * the owner.
 */
final class Audio496652$16 implements RemoteTrackInfoTask.ExpansionCallback
{
    private final AudioItem item;
    private final Audio496652 owner;

    Audio496652$16(Audio496652 audio496652, AudioItem audioitem)
    {
        owner = audio496652;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // remember the response for the result codes -3 and -1
        if(code == -3 || code == -1)
            owner.lastBadHtml = html;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }
}
