package turtle.oldies.onlinemusic.in;

final class Audio533692$17 implements TrackInfoCallback {
  final Audio533692 activity;
  final AudioItem item;

  Audio533692$17(Audio533692 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }//Audio533692$17

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    Audio533692.access$5400(activity);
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
    Audio533692.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio533692.access$5600(activity);
    activity.showDialog(2);
  }//onTrackInfoLoaded
}//Audio533692.17
