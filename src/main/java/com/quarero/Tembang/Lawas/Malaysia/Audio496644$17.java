package com.quarero.Tembang.Lawas.Malaysia;

final class Audio496644$17
        implements MetadataCallback
{
    final Audio496644 outer;
    final AudioItem val$item;

    Audio496644$17(Audio496644 paramAudio496644, AudioItem paramAudioItem)
    {
        this.outer = paramAudio496644;
        this.val$item = paramAudioItem;
    }

    /**
     * Title and description always come from the item. Artist, album and year come from the
     * metadata, or are emptied when none arrived, so values from an earlier track are not shown.
     */
    @Override
    public final void onMetadata(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.val$item.title;
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
