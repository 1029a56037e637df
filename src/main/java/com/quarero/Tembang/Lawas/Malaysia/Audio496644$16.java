package com.quarero.Tembang.Lawas.Malaysia;

final class Audio496644$16
        implements RemoteTrackInfoTask.ExpansionCallback
{
    final Audio496644 outer;
    final AudioItem val$item;

    Audio496644$16(Audio496644 paramAudio496644, AudioItem paramAudioItem)
    {
        this.outer = paramAudio496644;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        this.outer.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int parsingState)
    {
        // Only parsing states -3 and -1 keep the raw html in lastBadHtml; any other state leaves
        // the previous value.
        if ((parsingState == -3) || (parsingState == -1)) {
            this.outer.lastBadHtml = html;
        }
    }
}
