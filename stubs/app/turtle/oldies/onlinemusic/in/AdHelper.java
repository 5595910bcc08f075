package turtle.oldies.onlinemusic.in;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ad, so the ad layout stays empty.
 */
public class AdHelper {
    public static void initialize() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
