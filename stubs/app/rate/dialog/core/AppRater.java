package rate.dialog.core;

import android.content.Context;

/**
 * Replacement for the rating-dialog library's settings holder: the app sets when the dialog would
 * be due; the dialog itself is never shown.
 */
public class AppRater {
    private static AppRater instance;

    public Context context;
    public final DialogOptions dialogOptions = new DialogOptions();
    public int installDays;
    public int launchTimes;
    public int remindInterval;

    public static synchronized AppRater getInstance(Context context) {
        if (instance == null) {
            instance = new AppRater();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static class DialogOptions {
        public int messageTextResId;
    }
}
