package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

/**
 * Shows a toast message if track info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio533695 audio;

    TrackInfoErrorTask(final Audio533695 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // 3: request progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


}
