/*
 * Sets up the whole application process: MultiDex is installed in attachBaseContext before
 * onCreate runs, and onCreate then stores the resources and application context in static fields,
 * initializes ads, sets up the rate-app prompt and updates its persisted install date and launch
 * count.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

import rate.dialog.core.AppRater;
import rate.dialog.core.RatePreferences;

public class AndromoApplication extends AirBopApplication {
    /**
     * Returns null until onCreate has stored the application context.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * In debug mode only AnalyticsUtil.enableDebugMode runs; otherwise initialization uses the
     * static context, so this needs onCreate to have run first.
     */
    static void configureAnalytics(boolean debug) {
        if (debug) {
            AnalyticsUtil.enableDebugMode();
        } else {
            AnalyticsUtil.initialize(context);
        }
    }

    private static Resources resources = null;
    private static Context context = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        context = getApplicationContext();

        //// Ads initialization.
        AdHelper.initialize();

        //// App rater initialization.
        AppRater appRater = AppRater.getInstance(this);
        // Prompt thresholds: two install days, zero required launches and a remind interval of
        // one.
        appRater.installDays = 2;
        appRater.launchTimes = 0;

        appRater.remindInterval = 1;
        appRater.dialogOptions.messageTextResId = R.string.rate_popup_text;

        // Remember the install date on the first launch, then count this launch.
        if (appRater.context.getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            // Runs only while the stored install date is still the default 0, so the timestamp
            // from the first launch is kept on later starts.
            SharedPreferences.Editor editor = RatePreferences.getEditor(appRater.context);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // Each process start reads the stored launch count, adds one and writes it back under the
        // same key.
        int launchTimes = RatePreferences.getLaunchTimes(appRater.context) + 1;
        SharedPreferences.Editor editor = RatePreferences.getEditor(appRater.context);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
