/*
 * Runs as a Runnable that replaces the request progress dialog with the track info dialog. It
 * writes the item's title and description into the Audio533695 screen's track info fields before
 * showing that dialog.
 */
package turtle.oldies.onlinemusic.in;

/**
 * Shows the track info dialog with only the title and description of the AudioItem.
 */
final class ShowTrackTitleTask implements Runnable {

    /**
     * The AudioItem for which track info has been requested.
     */
    private final AudioItem item;
    
    private final Audio533695 audio;

    ShowTrackTitleTask(final Audio533695 audio, AudioItem item) {
        this.audio = audio;
        
        // AudioItem for which the track info is being obtained
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: request progress dialog
        audio.removeDialog(3);
        // Clears the running task and the pending track, so the screen no longer holds a request
        // in progress.
        audio.trackInfoTask = null;
        // Unlike TrackInfoListener, this runs before the track info fields are filled.
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        // Only the title and description come from the item; the other fields are blanked.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // 2: track info dialog
        audio.showDialog(2);
    }
}
