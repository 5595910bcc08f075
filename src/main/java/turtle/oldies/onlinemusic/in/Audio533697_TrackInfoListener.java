/*
 * Completes a track info lookup for one AudioItem on Audio533697. The progress dialog goes and the
 * pending task and item are cleared. The trackInfo fields are filled before the track info dialog
 * is shown.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533697_TrackInfoListener implements TrackInfoLoadListener {

    final Audio533697 audio;
    final AudioItem audioItem;

    Audio533697_TrackInfoListener(Audio533697 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(Audio533697.PROGRESS_DIALOG);
        audio.pendingTask = null;
        audio.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // A null lookup blanks these, so an earlier track's values never show.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on both branches; the lookup never supplies it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.pendingItem = null;
        audio.showDialog(Audio533697.TRACK_INFO_DIALOG);
    }
}
