package turtle.oldies.onlinemusic.in;

/**
 * Handles completion of the request for the track info.
 */
final class TrackInfoListener implements TrackInfoLoadListener {

    private final Audio533695 this$0;

    /**
     * The AudioItem for which track info has been requested.
     */
    private final AudioItem item;

    

    TrackInfoListener(Audio533695 this$0, AudioItem item) {
        this.this$0 = this$0;
        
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
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // The track info fields are filled before the scroll reset and showDialog(2), which run
        // after them.
        this$0.trackInfoTitle = item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            // With no info loaded, the fields are empty strings rather than null.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whether or not info was loaded.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        // 2: track info dialog
        this$0.showDialog(2);
    }
}
