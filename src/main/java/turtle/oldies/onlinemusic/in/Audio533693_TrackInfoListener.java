/*
 * Receives the outcome of a track info lookup for one AudioItem. It copies the item's title and
 * description and the looked-up artist, album and year into Audio533693's trackInfo fields, then
 * shows the track info dialog.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533693_TrackInfoListener implements TrackInfoLoadListener {
    final AudioItem item;
    final Audio533693 audio;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Replaces the progress dialog with the track info dialog, filled from this item.
        audio.removeDialog(Audio533693.DIALOG_GETTING_TRACK_INFO);
        // The finished task is cleared here and the waiting item further down, so no request is
        // left pending once the dialog shows.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            // A null trackInfo blanks these, so values from an earlier item are never shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared in both cases; trackInfo never supplies it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The new dialog starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(Audio533693.DIALOG_TRACK_INFO);
    }

    Audio533693_TrackInfoListener(Audio533693 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
