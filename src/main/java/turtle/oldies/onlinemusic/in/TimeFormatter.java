/*
 * Formats playback positions for display as minutes and seconds.
 */
package turtle.oldies.onlinemusic.in;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * A time in ms as "m:ss", e.g. 83000 as "1:23".
     */
    public static String format(int ms) {
        // Negative times show as 0:00; minutes aren't capped, so 3,600,000 ms shows as 60:00.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
