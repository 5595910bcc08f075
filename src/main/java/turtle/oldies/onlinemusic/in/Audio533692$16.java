package turtle.oldies.onlinemusic.in;

final class Audio533692$16 implements StreamInfoTask.DownloadListener {
  final Audio533692 activity;
  final AudioItem item;

  Audio533692$16(Audio533692 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }//Audio533692$16

  @Override
  public final void onDownloadError(String message, int code) {
    // only the codes -3 and -1 are kept as the error message
    if(code != -3 && code != -1) {
      // Any other code leaves the previous lastBadHtml unchanged rather than clearing it.
      return;
    }
    activity.lastBadHtml = message;
  }//onMessage

  @Override
  public final void onDownloadResult(AudioLoadResult result) {
    // Passes the result on together with the item captured when this listener was created.
    activity.showTrackInfo(item, result);
  }//onResolved

}//Audio533692.16
