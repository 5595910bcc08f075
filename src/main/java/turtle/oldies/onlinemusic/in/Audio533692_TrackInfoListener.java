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
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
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
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrackInfoItem = null;
    activity.showDialog(2);
  }
}
