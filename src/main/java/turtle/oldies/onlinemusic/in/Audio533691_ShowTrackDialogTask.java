/*
 * Runnable posted by Audio533691 when an asset track can't be opened. It closes the progress
 * dialog, clears the task and the pending item, and opens the info dialog. It works only through
 * the activity's fields and package-visible methods.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533691_ShowTrackDialogTask implements Runnable {
    final Audio533691 audio;
    final AudioItem item;

    Audio533691_ShowTrackDialogTask(Audio533691 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's title and description; every other track field is set to
     * empty.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio533691.DIALOG_GETTING_TRACK_INFO);
        audio.resetTrackInfoFlags();
        audio.showDefaultActionBar();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setupTrackInfo();
        // Set before showDialog so that the activity's onPrepareDialog fills the view.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio533691.DIALOG_TRACK_INFO);
    }
}
