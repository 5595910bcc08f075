package turtle.oldies.onlinemusic.in;

import android.os.AsyncTask;

/**
 * A track-info task: it fetches off the main thread and reports on it.
 */
public abstract class ActionRunner<P, R> extends AsyncTask<P, Void, R> {
}
