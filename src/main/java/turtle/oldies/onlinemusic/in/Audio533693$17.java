package turtle.oldies.onlinemusic.in;

final class Audio533693$17 implements TrackInfoLoadListener {
    final AudioItem item;
    final Audio533693 this$0;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Replaces dialog 3 with dialog 2 filled from this item.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // A null trackinfo blanks these, so values from an earlier item are never shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared in both cases; trackinfo never supplies it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }

    Audio533693$17(Audio533693 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
