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
        Audio496644.access$5300(this.outer);
        Audio496644.access$5500(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio496644.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
