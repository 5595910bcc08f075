package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

final class Audio533692_TrackInfoErrorTask implements Runnable {
  final Audio533692 activity;

  Audio533692_TrackInfoErrorTask(Audio533692 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // No track info dialog opens here. Dialog 3 is closed and the failure shown as a long toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
       Toast.LENGTH_LONG).show();
  }
}
