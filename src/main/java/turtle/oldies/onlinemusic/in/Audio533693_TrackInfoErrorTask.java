/*
 * Runnable that ends a failed track info request on the Audio533693 screen; its dialog and Toast
 * calls belong on the main thread.
 */
package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

final class Audio533693_TrackInfoErrorTask implements Runnable {
    final Audio533693 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(Audio533693.DIALOG_GETTING_TRACK_INFO);
        // Closes the progress dialog and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio533693_TrackInfoErrorTask(Audio533693 audio)
    {
        this.audio = audio;
    }
}
