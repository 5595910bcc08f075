package turtle.oldies.onlinemusic.in;

final class Audio533693_TrackInfoListener implements TrackInfoLoadListener {
    final AudioItem item;
    final Audio533693 audio;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Replaces dialog 3 with dialog 2 filled from this item.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            // A null trackInfo blanks these, so values from an earlier item are never shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared in both cases; trackInfo never supplies it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }

    Audio533693_TrackInfoListener(Audio533693 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
