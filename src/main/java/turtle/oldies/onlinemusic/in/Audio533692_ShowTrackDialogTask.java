/*
 * Runnable that closes Audio533692's working dialog and opens its track info dialog for one item,
 * showing only the title and description. It writes the activity's fields directly and resets the
 * task, the pending item and trackInfoScrollY itself.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533692_ShowTrackDialogTask implements Runnable {
  final Audio533692 activity;
  final AudioItem item;

  Audio533692_ShowTrackDialogTask(Audio533692 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same outcome as a null trackInfo: only the item's title and description are filled in, the
    // rest blank.
    activity.removeDialog(Audio533692.DIALOG_WORKING);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // trackInfoScrollY goes back to 0 for each new info.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio533692.DIALOG_TRACK_INFO);
  }
}
