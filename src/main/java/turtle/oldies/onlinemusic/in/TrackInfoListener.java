package turtle.oldies.onlinemusic.in;

/**
 * Handles completion of the request for the track info.
 */
final class TrackInfoListener implements TrackInfoLoadListener {

    private final Audio533695 audio;

    /**
     * The AudioItem for which track info has been requested.
     */
    private final AudioItem item;

    

    TrackInfoListener(Audio533695 audio, AudioItem item) {
        this.audio = audio;
        
        // AudioItem for which the track info is being obtained
        this.item = item;
    }

    /**
     * Closes the progress dialog and shows the track info dialog with the
     * loaded info, or with empty fields if none was loaded.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // 3: request progress dialog
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // The track info fields are filled before the scroll reset and showDialog(2), which run
        // after them.
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            // With no info loaded, the fields are empty strings rather than null.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whether or not info was loaded.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrack = null;
        // 2: track info dialog
        audio.showDialog(2);
    }
}
