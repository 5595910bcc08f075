/*
 * Runnable that closes Audio533693's progress dialog and opens its track info dialog for one item,
 * writing the activity's fields directly. It resets the task, the pending item and the scroll
 * offset before showing the dialog.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533693_ShowTrackDialogTask implements Runnable {
    final AudioItem item;
    final Audio533693 audio;

    @Override
    public final void run()
    {
        // Same display as with track info, but artist, album and year are always blank. Here
        // the pending item is cleared before the fields are set.
        audio.removeDialog(Audio533693.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // trackInfoScrollY goes back to 0 for each new info.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio533693.DIALOG_TRACK_INFO);
    }

    /**
     * Only stores the activity and item that run reads later.
     */
    Audio533693_ShowTrackDialogTask(Audio533693 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
