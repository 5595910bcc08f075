/*
 * Runnable posted when the progress dialog is prepared with no pending item; it ends the request
 * with a long toast.
 */
package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

final class Audio533691_TrackInfoErrorTask implements Runnable
{
    final Audio533691 audio;

    Audio533691_TrackInfoErrorTask(Audio533691 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio533691.DIALOG_GETTING_TRACK_INFO);
        // Only the progress dialog is dismissed here; no track info dialog opens.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
