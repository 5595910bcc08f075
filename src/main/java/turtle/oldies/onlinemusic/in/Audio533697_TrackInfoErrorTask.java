/*
 * Runnable that closes Audio533697's progress dialog and shows a long toast. Unlike the success
 * paths, it leaves pendingTask and pendingItem as they are.
 */
package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

final class Audio533697_TrackInfoErrorTask implements Runnable {

    final Audio533697 audio;

    Audio533697_TrackInfoErrorTask(Audio533697 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio533697.PROGRESS_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
