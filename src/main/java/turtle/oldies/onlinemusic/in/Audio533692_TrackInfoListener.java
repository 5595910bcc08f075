/*
 * Fills Audio533692's track info fields from one item's tag read and opens the info dialog. Unlike
 * Audio533691's listener, it writes the fields directly, resets trackInfoScrollY itself, and
 * clears the pending item only after the fields are set.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533692_TrackInfoListener implements TrackInfoLoadListener {
  final Audio533692 activity;
  final AudioItem item;

  Audio533692_TrackInfoListener(Audio533692 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // The progress dialog is removed before the track info dialog is shown.
    activity.removeDialog(Audio533692.DIALOG_WORKING);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    // A null trackInfo gives blank strings, so the dialog still opens with the title alone.
    if(trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    // Title and description always come from the item, never from trackInfo.
    activity.trackInfoDescription = item.description;
    // The scroll offset goes back to 0 for the new info.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrackInfoItem = null;
    activity.showDialog(Audio533692.DIALOG_TRACK_INFO);
  }
}
