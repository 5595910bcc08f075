/*
 * Edits a private prefs file and reads launch count, default zero.
 */
package rate.dialog.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for the rating-dialog library's store: the prefs file "android_rate_pref_file".
 */
public class RatePreferences {
    private static final String PREF_FILE_NAME = "android_rate_pref_file";
    private static final String KEY_LAUNCH_TIMES = "android_rate_launch_times";

    public static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
    }

    public static int getLaunchTimes(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getInt(KEY_LAUNCH_TIMES, 0);
    }
}
