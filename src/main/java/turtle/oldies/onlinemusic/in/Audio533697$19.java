package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

final class Audio533697$19 implements Runnable {

    final Audio533697 this$0;

    Audio533697$19(Audio533697 audio533697) {
        this$0 = audio533697;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
