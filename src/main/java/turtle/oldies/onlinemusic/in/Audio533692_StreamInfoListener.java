/*
 * Built once per request, so each answer stays tied to the item that was asked about. It holds
 * only the activity and the item and keeps no state of its own.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533692_StreamInfoListener implements StreamInfoTask.DownloadListener {
  final Audio533692 activity;
  final AudioItem item;

  Audio533692_StreamInfoListener(Audio533692 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadError(String url, int code) {
    // only the codes -3 and -1 keep the url
    if(code != -3 && code != -1) {
      // Any other code leaves the previous lastBadHtml unchanged rather than clearing it.
      return;
    }
    activity.lastBadHtml = url;
  }

  @Override
  public final void onDownloadResult(AudioLoadResult result) {
    // Passes the result on together with the item captured when this listener was created.
    activity.showTrackInfo(item, result);
  }

}
