/*
 * Static preference lookups; the private constructor keeps the class from being instantiated.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type the user chose; the app only streams. */
    public static PlayerType getPlayerType(Context context) {
        // Ignores the context and always returns STREAM.
        return PlayerType.STREAM;
    }
}
