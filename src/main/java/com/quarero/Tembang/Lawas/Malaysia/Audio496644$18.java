package com.quarero.Tembang.Lawas.Malaysia;

final class Audio496644$18
        implements Runnable
{
    final Audio496644 outer;
    final AudioItem val$item;

    Audio496644$18(Audio496644 paramAudio496644, AudioItem paramAudioItem)
    {
        this.outer = paramAudio496644;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
