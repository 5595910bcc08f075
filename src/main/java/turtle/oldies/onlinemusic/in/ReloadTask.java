package turtle.oldies.onlinemusic.in;

/**
 * Shows the track info dialog with only the title and description of the AudioItem.
 */
final class ReloadTask implements Runnable {

    /**
     * The AudioItem for which track info has been requested.
     */
    private final AudioItem item;
    
    private final Audio533695 this$0;

    ReloadTask(final Audio533695 this$0, AudioItem item) {
        this.this$0 = this$0;
        
        // AudioItem for which the track info is being obtained
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: request progress dialog
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Unlike TrackInfoListener, this runs before the track info fields are filled.
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = item.title;
        // Only the title and description come from the item; the other fields are blanked.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // 2: track info dialog
        this$0.showDialog(2);
    }
}
