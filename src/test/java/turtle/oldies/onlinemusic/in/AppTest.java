/*
 * Robolectric tests of app start-up, the launcher's About entry, the About screen and the logo's
 * aspect ratio. Each test builds its activities from the real app resources. The first also checks
 * what start-up left behind: MultiDex's private installedApk set, read by reflection, and the
 * rating library's prefs.
 */
package turtle.oldies.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartsAndLauncherOpensAbout() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, AndromoApplication.getContext());
        // installedApk is a private static field, so reflection opens it and get(null) reads it.
        Field installedApk = MultiDex.class.getDeclaredField("installedApk");
        installedApk.setAccessible(true);
        // Passes only if start-up installed MultiDex for the app's own APK path.
        assertTrue(((Set<?>) installedApk.get(null)).contains(new File(app.getApplicationInfo().sourceDir)));
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // One start must leave a positive install time and exactly one counted launch.
        assertTrue(rate.getLong("android_rate_install_date", 0L) > 0L);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // About is expected as the launcher's last row.
        int about = list.getCount() - 1;
        assertEquals("About Oldies Online Music", list.getItemAtPosition(about));
        // A click with no view still runs the list's item listener, whose started activity the
        // shadow records.
        list.performItemClick(null, about, about);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutShowsAppDetailsAndUpCloses() {
        // setup() drives create, start and resume, so the views are ready to read.
        ActivityController<AndromoAboutActivity> controller = Robolectric.buildActivity(AndromoAboutActivity.class).setup();
        AndromoAboutActivity about = controller.get();
        assertEquals("About Oldies Online Music", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        assertTrue(text(about, R.id.custom_text).startsWith("Classic songs"));
        // The analytics notice stays hidden in this build.
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // A home item stands in for tapping the toolbar's up arrow.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutLinkThatNoAppOpensShowsTheMessage() {
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        TextView custom = (TextView) about.findViewById(R.id.custom_text);
        Spanned text = (Spanned) custom.getText();
        int start = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]);
        Layout layout = custom.getLayout();
        // Two pixels right of and below the link's first character, counting the view's padding,
        // so the touch lands inside the link.
        float x = custom.getTotalPaddingLeft() + layout.getPrimaryHorizontal(start) + 2;
        float y = custom.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(start)) + 2;
        // A down then an up at the same spot make a tap on the link, which is expected to end in
        // the toast below.
        custom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        custom.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Unable to open the link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewTakesDrawableRatio() {
        // Inflated with AppTheme, so the layout's theme attributes resolve.
        View layout = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)).inflate(R.layout.about_layout, null);
        AspectRatioImageView logo = (AspectRatioImageView) layout.findViewById(R.id.andromo_logo);
        // Exactly 300 wide with at most 1000 tall: the height should follow the drawable's ratio,
        // here 300 / 2 = 150, instead of filling the allowed height.
        logo.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, logo.getMeasuredWidth());
        assertEquals(150, logo.getMeasuredHeight());
    }

    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
