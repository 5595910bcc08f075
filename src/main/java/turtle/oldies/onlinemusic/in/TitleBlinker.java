/*
 * A single Handler on the main looper drives the repeat. The wrapper reposts itself after every
 * run, and stop removes whatever is queued.
 */
package turtle.oldies.onlinemusic.in;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop().
 */
public class TitleBlinker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    /**
     * Stops start from queuing a second chain of posts.
     */
    private boolean running;

    public TitleBlinker(final Runnable runnable) {
        blink = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes after one interval, not at once.
            handler.postDelayed(blink, INTERVAL_MS);
        }
    }

    public void stop() {
        // Removing the callbacks ends the chain, because the next post is made only inside a run.
        running = false;
        handler.removeCallbacks(blink);
    }
}
