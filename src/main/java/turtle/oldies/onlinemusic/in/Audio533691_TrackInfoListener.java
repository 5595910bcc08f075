/*
 * Takes one item's tag read, delivered on the main thread through the task's onPostExecute, and
 * fills Audio533691's info fields. Title and description come from the item, artist, album and
 * year from the tags, and the status text stays empty. The task reference is cleared first, so a
 * cancel no longer finds a running fetch.
 */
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
        // The progress dialog is removed before the track info dialog is shown.
        audio.removeDialog(Audio533691.DIALOG_GETTING_TRACK_INFO);
        audio.resetTrackInfoFlags();
        audio.trackInfoTitle = item.title;
        // A null result still opens the track info dialog, with empty strings rather than nulls for artist,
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
        // Set before showDialog so that onPrepareDialog fills the view.
        audio.showingTrackInfo = true;
        // Also clears the pending item, so a saved state no longer restarts the fetch.
        audio.showDefaultActionBar();
        audio.showDialog(Audio533691.DIALOG_TRACK_INFO);
    }
}
