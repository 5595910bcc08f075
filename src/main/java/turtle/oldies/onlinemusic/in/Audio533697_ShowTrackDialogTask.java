/*
 * Runnable that shows Audio533697's track info dialog for one item without any looked-up data.
 * Only the title and description come from the item; artist, album, year and shoutcast are
 * blanked.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533697_ShowTrackDialogTask implements Runnable {

    final Audio533697 audio;
    final AudioItem audioItem;

    Audio533697_ShowTrackDialogTask(Audio533697 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio533697.PROGRESS_DIALOG);
        // Clears the pending request before the dialog shows, as Audio533697_TrackInfoListener
        // does on success.
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(Audio533697.TRACK_INFO_DIALOG);
    }
}
