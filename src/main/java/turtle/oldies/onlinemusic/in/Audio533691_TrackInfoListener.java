package turtle.oldies.onlinemusic.in;

final class Audio533691_TrackInfoListener implements TrackInfoLoadListener
{
    final Audio533691 audio;
    final AudioItem item;

    Audio533691_TrackInfoListener(Audio533691 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackInfoFlags();
        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with empty strings rather than nulls for artist,
        // album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setupTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDefaultActionBar();
        audio.showDialog(2);
    }
}
