package turtle.oldies.onlinemusic.in;

import android.content.Context;

/**
 * Stand-in for the analytics service: it sends nothing and reports itself disabled.
 */
public class AnalyticsUtil {
    public static void enableDebugMode() {
    }

    public static void initialize(Context context) {
    }

    public static boolean isEnabled() {
        return false;
    }
}
