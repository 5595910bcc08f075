package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

final class Audio533693_TrackInfoErrorTask implements Runnable {
    final Audio533693 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio533693_TrackInfoErrorTask(Audio533693 audio)
    {
        this.audio = audio;
    }
}
