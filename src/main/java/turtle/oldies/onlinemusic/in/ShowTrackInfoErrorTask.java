/*
 * Removes the dialog tagged DIALOG_GETTING_INFO_TAG from the activity, then shows a long toast
 * saying the track info could not be fetched.
 */
package turtle.oldies.onlinemusic.in;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
    ShowTrackInfoErrorTask( final Audio533696 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog( Audio533696.DIALOG_GETTING_INFO_TAG ) ;
        Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show() ;
    }

    final Audio533696 audio;
}
