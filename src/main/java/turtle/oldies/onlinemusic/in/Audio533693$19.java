package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

final class Audio533693$19 implements Runnable {
    final Audio533693 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio533693$19(Audio533693 audio)
    {
        this$0 = audio;
    }
}
