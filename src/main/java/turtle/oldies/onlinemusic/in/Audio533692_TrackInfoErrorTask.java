/*
 * Tells the user that Audio533692 could not get track info. It holds only the activity and runs
 * wherever it is posted.
 */
package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

final class Audio533692_TrackInfoErrorTask implements Runnable {
  final Audio533692 activity;

  Audio533692_TrackInfoErrorTask(Audio533692 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // No track info dialog opens here. The progress dialog is closed and the failure shown as a long toast.
    activity.removeDialog(Audio533692.DIALOG_WORKING);
    // Uses the same message string as Audio533691's error task.
    Toast.makeText(activity, R.string.unable_to_get_track_info,
       Toast.LENGTH_LONG).show();
  }
}
