package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

/**
 * Shows a toast message if track info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio533695 this$0;

    TrackInfoErrorTask(final Audio533695 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // 3: request progress dialog
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }


}
